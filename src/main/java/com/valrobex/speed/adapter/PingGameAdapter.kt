/*
 * Shows a list of games and pings each game's address to report its delay. onBindViewHolder puts
 * the row into a loading state and starts the frame animation through startOrStopLoadAnim. It then
 * hands the address to PingUtils.getAvgRTT on a new thread. The callbacks hop back to the UI
 * thread, replace the spinner with the delay text and call setTip to label the result. A failed
 * first ping leads to one retry, a second failure shows "--", and tapping a row opens
 * PingDetailsActivity for that game.
 */
package com.valrobex.speed.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.feisukj.base.bean.ping.GameItemBean
import com.valrobex.speed.R
import com.valrobex.speed.ui.activity.PingDetailsActivity
import com.valrobex.speed.utils.PingUtils

/**
 *description : 游戏延迟适配器
 */

class PingGameAdapter(private var mList: List<GameItemBean>, private val mContext: Context) : RecyclerView.Adapter<PingGameAdapter.ViewHolder>() {

    /**
     * Looks up the five row views once when the holder is created, so each bind only writes to
     * these cached fields.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var icon: ImageView
        lateinit var name: TextView
        lateinit var pingTime: TextView
        lateinit var tip: TextView
        lateinit var roundAnimation: ImageView

        init {
            icon = itemView.findViewById(R.id.game_icon)
            name = itemView.findViewById(R.id.game_name)
            pingTime = itemView.findViewById(R.id.ping_time)
            tip = itemView.findViewById(R.id.game_tip)
            roundAnimation = itemView.findViewById(R.id.round)

        }
    }

    /**
     * Rows are inflated from item_ping_game without being attached to parent, because RecyclerView
     * adds them itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_ping_game, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Every view is reset to its loading state first, because a recycled holder may still show
        // the tip, the delay text or a hidden spinner from the game it held before.
        holder.tip.visibility = View.INVISIBLE
        Glide.with(mContext).load(mList[position].icon).into(holder.icon)
        holder.name.text = mList[position].title
        holder.pingTime.visibility = View.GONE
        holder.roundAnimation.visibility = View.VISIBLE
        // The spinner keeps animating until one of the callbacks below stops it and hides it.
        startOrStopLoadAnim(true, holder.roundAnimation)
        // Pinging runs on a new background thread on every bind, and results are posted back with
        // runOnUiThread. mContext must be an Activity, or the cast in the callbacks throws. A
        // result is dropped once the holder has been rebound to another game.
        Thread {
            // The first attempt passes 4 and 1. If it fails, the request
            // is tried once more with 1 and 2.
            PingUtils.getAvgRTT(mList[position].address,
                    4,
                    1,
                    object : PingUtils.PingCallBack {
                        override fun success(delayTime: Int) {
                            (mContext as Activity).runOnUiThread {
                                // adapterPosition can also be NO_POSITION (-1), which never
                                // matches position, so such results are dropped as well.
                                if (holder.adapterPosition != position) return@runOnUiThread
                                holder.pingTime.text = "$delayTime ms"
                                holder.pingTime.visibility = View.VISIBLE
                                startOrStopLoadAnim(false, holder.roundAnimation)
                                holder.roundAnimation.visibility = View.GONE
                                setTip(delayTime, holder.tip)
                            }
                        }

                        override fun failed(count: Int) {
                            // The retry reads mList[position] again, and its success callback
                            // repeats the handling above, so a late success still replaces the
                            // spinner with a number.
                            PingUtils.getAvgRTT(mList[position].address,
                                    1,
                                    2,
                                    object : PingUtils.PingCallBack {
                                        override fun success(delayTime: Int) {
                                            (mContext as Activity).runOnUiThread {
                                                if (holder.adapterPosition != position) return@runOnUiThread
                                                holder.pingTime.text = "$delayTime ms"
                                                holder.pingTime.visibility = View.VISIBLE
                                                startOrStopLoadAnim(false, holder.roundAnimation)
                                                holder.roundAnimation.visibility = View.GONE
                                                setTip(delayTime, holder.tip)
                                            }
                                        }

                                        override fun failed(count: Int) {
                                            (mContext as Activity).runOnUiThread {
                                                if (holder.adapterPosition != position) return@runOnUiThread
                                                // When the retry also fails, the delay text shows
                                                // "--" instead of a number, and the spinner is
                                                // stopped and hidden just as on success.
                                                holder.pingTime.text = "--"
                                                holder.pingTime.visibility = View.VISIBLE
                                                startOrStopLoadAnim(false, holder.roundAnimation)
                                                holder.roundAnimation.visibility = View.GONE
                                                // setTip receives count here, so the label is picked
                                                // from that value using the same bands as a delay.
                                                setTip(count, holder.tip)
                                            }
                                        }

                                    })
                        }
                    })
        }.start()

        // Opens the details screen with the game's title and address under its TITLE_KEY and
        // URL_KEY.
        holder.itemView.setOnClickListener {
            // position is the index captured at bind time, and mList is indexed with it when the
            // tap happens.
            val intent = Intent(mContext, PingDetailsActivity::class.java)
            intent.putExtra(PingDetailsActivity.TITLE_KEY, mList[position].title)
            intent.putExtra(PingDetailsActivity.URL_KEY, mList[position].address)
            mContext.startActivity(intent)
        }
    }

    override fun getItemCount() = mList.size

    /**
     * 设置ping后的网络质量简评
     */
    fun setTip(ping: Int, tip: TextView) {
        tip.visibility = View.VISIBLE
        // The bands are inclusive: 50 gives the first label, 51 and 100 give the second, 101 gives
        // the third, and any negative value also falls to the third through else.
        when (ping) {
            in 0..50 -> tip.text = "较好"
            in 51..100 -> tip.text = "良好"
            else -> tip.text = "较差"
        }
    }

    /**
     * 开始或者停止加载动画
     * @param running 是否开始
     * @param signalImage 显示动画的ImageView
     */
    fun startOrStopLoadAnim(running: Boolean, signalImage: ImageView) {
        // Only a background that is an AnimationDrawable can animate. Any other background, or
        // none, makes both start and stop do nothing.
        val drawable: Drawable? = signalImage.background
        val animationDrawable: AnimationDrawable? =
                if (drawable is AnimationDrawable) {
                    drawable
                } else {
                    null
                }
        if (running) {
            animationDrawable?.start()
        } else {
            animationDrawable?.stop()
            //选中第一帧
            if (animationDrawable != null) if (animationDrawable.numberOfFrames > 0) {
                animationDrawable.selectDrawable(0)
            }
        }
    }
}
