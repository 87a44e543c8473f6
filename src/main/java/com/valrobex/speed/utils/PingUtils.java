/*
 * Measures round-trip latency by running the system ping command as a child process and reading
 * its summary line. The host is taken out of the given text first. Text that yields no host, or a
 * host beginning with '-', is refused before any process starts. The blocking method returns the
 * rounded average in milliseconds or -1. The callback overload wraps it and calls success or
 * failed on the calling thread.
 */
package com.valrobex.speed.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 用系统 ping 命令测平均延迟。会阻塞到 ping 结束，需在子线程调用
 */
public class PingUtils {

    /** 取 "rtt min/avg/max/mdev = a/b/c/d ms" 或 "round-trip min/avg/max = a/b/c ms" 中的 avg */
    private static final Pattern AVG = Pattern.compile("min/avg/max[^=]*=\\s*[\\d.]+/([\\d.]+)/");
    /** 可带协议、端口和路径的地址中的主机名 */
    private static final Pattern HOST = Pattern.compile("^(?:[a-zA-Z][a-zA-Z0-9+.-]*://)?([^/:?#\\s]+)");

    public interface PingCallBack {
        /**
         * rtt is the rounded average in milliseconds, zero or more.
         */
        void success(int rtt);

        /**
         * ping 失败或没有收到回复，参数为 -1
         */
        void failed(int code);
    }

    /**
     * @param url     主机名、IP 或完整的 URL（取其主机）
     * @param count   发送次数 (-c)
     * @param timeout 每次等待回复的秒数 (-W)
     * @return 平均延迟毫秒数（四舍五入），失败返回 -1
     */
    public static int getAvgRTT(String url, int count, int timeout) {
        String host = getHost(url);
        if (host == null) {
            return -1;
        }
        Process process = null;
        try {
            // The arguments go to ping as separate entries, not through a shell. Merging stderr
            // into stdout lets one reader drain all output, so the child cannot stall on a full
            // pipe.
            process = new ProcessBuilder("ping", "-c", String.valueOf(count), "-W", String.valueOf(timeout), host)
                    .redirectErrorStream(true)
                    .start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            int avg = -1;
            String line;
            // Every output line is tested, and a later match overwrites an earlier one; output
            // with no summary line leaves -1. For example, "rtt min/avg/max/mdev =
            // 0.04/0.05/0.07/0.01 ms" captures "0.05", which rounds to 0.
            while ((line = reader.readLine()) != null) {
                Matcher matcher = AVG.matcher(line);
                if (matcher.find()) {
                    avg = Math.round(Float.parseFloat(matcher.group(1)));
                }
            }
            reader.close();
            // waitFor runs only after the output has reached its end. The destroy in finally also
            // ends the child when reading throws.
            process.waitFor();
            return avg;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * 同上，结果通过回调在当前线程返回
     */
    public static void getAvgRTT(String url, int count, int timeout, PingCallBack callBack) {
        int rtt = getAvgRTT(url, count, timeout);
        // An average of 0 ms counts as success; only -1 goes to failed.
        if (rtt >= 0) {
            callBack.success(rtt);
        } else {
            callBack.failed(rtt);
        }
    }

    private static String getHost(String url) {
        if (url == null) {
            return null;
        }
        Matcher matcher = HOST.matcher(url.trim());
        // 以 - 开头的会被 ping 当作选项
        if (!matcher.find() || matcher.group(1).startsWith("-")) {
            return null;
        }
        return matcher.group(1);
    }
}
