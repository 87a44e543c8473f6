/*
 * Binds a flat list of AppItemBean rows into a RecyclerView as title rows and address rows, which
 * getItemViewType routes to two different layouts. For each address row, onBindViewHolder starts a
 * frame animation and pings the address on a new thread through PingUtils.getAvgRTT, retrying once
 * if that fails. On the main thread it then replaces the animation with a delay and label from
 * showPingDelay, or with a failure mark. Rows with an empty address never ping and open
 * PingDetailsActivity in a custom-entry mode; other rows open it with their address. mContext
 * inflates layouts and starts activities, and must be an Activity once a ping reports back.
 */
package com.valrobex.speed.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.feisukj.base.baseclass.RecyclerViewHolder
import com.feisukj.base.bean.ping.AppItemBean
import com.valrobex.speed.R
import com.valrobex.speed.ui.activity.PingDetailsActivity
import com.valrobex.speed.utils.PingUtils

/**
 * list is indexed by adapter position on every bind, and again from the ping thread when a retry
 * starts, so the entry at that index is read as it stands at that moment.
 */
class PingAppAdapter(val mContext: Context, val list: List<AppItemBean>) :
    RecyclerView.Adapter<RecyclerViewHolder>() {
    /**
     * View type for title rows; every other row gets the base class default of 0, so the two never
     * clash.
     */
    private val ISTITLE = 1
    /**
     * A null isTitle is treated like false, so only an explicit true makes a title row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (list[position].isTitle != null) {
            if (list[position].isTitle!!) {
                ISTITLE
            } else {
                super.getItemViewType(position)
            }
        } else {
            super.getItemViewType(position)
        }
    }

    /**
     * Title rows use item_ping_app_title and all others use item_ping_app. Both layouts carry
     * title_text, which onBindViewHolder fills for either type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        val holder: RecyclerViewHolder
        if (viewType == ISTITLE) {
            val view = LayoutInflater.from(mContext)
                .inflate(R.layout.item_ping_app_title, parent, false)
            holder = RecyclerViewHolder(view)
        } else {
            val view = LayoutInflater.from(mContext).inflate(R.layout.item_ping_app, parent, false)
            holder = RecyclerViewHolder(view)
        }
        return holder
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Holders are recycled among non-title rows, so every visibility is reset here before the
     * row's own branch adjusts it. The click listener is likewise replaced on each bind, so a
     * recycled holder never keeps a stale target.
     */
    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        if (getItemViewType(position) == ISTITLE) {
            holder.setText(R.id.title_text, list [position].title)
        } else {
            holder.setText(R.id.title_text, list [position].title)
            // GONE drops the delay views from the layout for rows that never ping. The address
            // branch below switches them to INVISIBLE so their space is kept while the result is
            // pending.
            holder.getView(R.id.pingDelay).visibility = View.GONE
            holder.getView(R.id.pingDelayText).visibility = View.GONE
            holder.getView(R.id.round).visibility = View.INVISIBLE
            // An empty address marks a row with nothing to ping; its click opens the details
            // screen with DIY_VALUE under DIY_KEY instead of a URL.
            if (list[position].address == "") {
                holder.itemView.setOnClickListener {
                    val intent = Intent(mContext, PingDetailsActivity::class.java)
                    intent.putExtra(PingDetailsActivity.TITLE_KEY, list[position].title)
                    intent.putExtra(PingDetailsActivity.DIY_KEY, PingDetailsActivity.DIY_VALUE)
                    mContext.startActivity(intent)
                }
            } else {
                holder.getView(R.id.pingDelay).visibility = View.INVISIBLE
                holder.getView(R.id.pingDelayText).visibility = View.INVISIBLE
                val mView = holder.getView(R.id.round)
                mView.visibility = View.VISIBLE
                val background: Drawable? = mView.background
                // The spinner animates only if the round view's background is a frame animation;
                // any other drawable is left untouched.
                if (background is AnimationDrawable) {
                    background.start()
                }
                // getAvgRTT runs on a worker thread so the bind call returns at once. Each
                // callback posts back through runOnUiThread because views must only be changed on
                // the main thread. This requires mContext to be an Activity, or the cast throws.
                // A result is dropped once the holder has been rebound to another row.
                Thread(object : Runnable {
                    override fun run() {
                        // The first attempt passes 4 and then 1 after the address; the retry below
                        // passes 1 and then 4.
                        PingUtils.getAvgRTT(
                            list[position].address,
                            4,
                            1,
                            object : PingUtils.PingCallBack {
                                override fun success(i: Int) {
                                    (mContext as Activity).runOnUiThread(object : Runnable {
                                        override fun run() {
                                            if (holder.adapterPosition != position) return
                                            // showPingDelay sets the text and colour of both
                                            // views, which also clears a red colour left on this
                                            // recycled holder by an earlier failed row.
                                            showPingDelay(
                                                i,
                                                holder.getView(R.id.pingDelay) as TextView,
                                                holder.getView(R.id.pingDelayText) as TextView
                                            )
                                            holder.getView(R.id.pingDelay).visibility =
                                                View.VISIBLE
                                            holder.getView(R.id.pingDelayText).visibility =
                                                View.VISIBLE

                                            holder.getView(R.id.round).visibility =
                                                View.INVISIBLE
                                            val background: Drawable? =
                                                holder.getView(R.id.round).background
                                            if (background is AnimationDrawable) {
                                                background.stop()
                                                // stop() leaves the animation on whatever frame it
                                                // reached, so frame 0 is reselected to let the next
                                                // start begin from the first frame. The frame count
                                                // check keeps selectDrawable from running on an
                                                // animation with no frames.
                                                if (background.numberOfFrames > 0) {
                                                    background.selectDrawable(0)
                                                }
                                            }
                                        }
                                    })

                                }

                                // The retry runs directly inside this failure callback and reads
                                // list[position].address again at that point, not the value seen
                                // at bind.
                                override fun failed(i: Int) {
                                    //第一次失败后再试一次
                                    PingUtils.getAvgRTT(
                                        list[position].address,
                                        1,
                                        4,
                                        object : PingUtils.PingCallBack {
                                            // Same UI update as the first success path, including
                                            // the position check and the animation reset.
                                            override fun success(i: Int) {
                                                (mContext as Activity).runOnUiThread(object : Runnable {
                                                    override fun run() {
                                                        if (holder.adapterPosition != position) return
                                                        showPingDelay(
                                                            i,
                                                            holder.getView(R.id.pingDelay) as TextView,
                                                            holder.getView(R.id.pingDelayText) as TextView
                                                        )
                                                        holder.getView(R.id.pingDelay).visibility =
                                                            View.VISIBLE
                                                        holder.getView(R.id.pingDelayText).visibility =
                                                            View.VISIBLE

                                                        holder.getView(R.id.round).visibility =
                                                            View.INVISIBLE
                                                        val background: Drawable? =
                                                            holder.getView(R.id.round).background
                                                        if (background is AnimationDrawable) {
                                                            background.stop()
                                                            if (background.numberOfFrames > 0) {
                                                                background.selectDrawable(0)
                                                            }
                                                        }
                                                    }
                                                })
                                            }

                                            override fun failed(i: Int) {
                                                //两次都失败
                                                (mContext as Activity).runOnUiThread(object : Runnable {
                                                    override fun run() {
                                                        if (holder.adapterPosition != position) return
                                                        (holder.getView(R.id.pingDelay) as TextView).setText(
                                                            "--ms"
                                                        )
                                                        (holder.getView(R.id.pingDelay) as TextView).setTextColor(
                                                            Color.parseColor("#FF0000")
                                                        )
                                                        // After two failures only the delay text shows, as
                                                        // --ms in red. The label is set INVISIBLE rather
                                                        // than GONE so the row layout keeps its space.
                                                        holder.getView(R.id.pingDelay).visibility =
                                                            View.VISIBLE
                                                        holder.getView(R.id.pingDelayText).visibility =
                                                            View.INVISIBLE
                                                        holder.getView(R.id.round).visibility =
                                                            View.INVISIBLE
                                                        val background: Drawable? =
                                                            holder.getView(R.id.round).background
                                                        if (background is AnimationDrawable) {
                                                            background.stop()
                                                            if (background.numberOfFrames > 0) {
                                                                background.selectDrawable(0)
                                                            }
                                                        }
                                                    }
                                                })

                                            }
                                        })
                                }
                            })
                    }
                }).start()
                // Rows with an address open the details screen with that address under URL_KEY,
                // using the position captured at this bind.
                holder.itemView.setOnClickListener {
                    val intent = Intent(mContext, PingDetailsActivity::class.java)
                    intent.putExtra(PingDetailsActivity.TITLE_KEY, list[position].title)
                    intent.putExtra(PingDetailsActivity.URL_KEY, list[position].address)
                    mContext.startActivity(intent)
                }
            }
        }
    }

    /**
     * Writes the delay with an ms suffix and picks a label and colours by range. Values 0 to 49
     * get 较好, 50 to 99 get 良好, and 100 or more, or any negative value, get 较差 in red. For example,
     * 73 passes the outer test and falls inside 50..99, so it shows 73ms with 良好. -1 passes the
     * outer test but fails the inner one, so it shows -1ms with 较差.
     */
    fun showPingDelay(pingDelay: Int, textView: TextView, pingDelayText: TextView) {
        textView.text = "${pingDelay}ms"
        // Negatives and values from 50 up go on to the inner range check; only 0 to 49 takes the
        // else branch.
        if (pingDelay < 0 || 50 <= pingDelay) {
            if (50 <= pingDelay && 100 > pingDelay) {
                pingDelayText.text = "良好"
                textView.setTextColor(Color.parseColor("#FFA200"))
                pingDelayText.setTextColor(Color.parseColor("#FF4DFFBC"))
            } else {
                pingDelayText.text = "较差"
                textView.setTextColor(Color.parseColor("#FF0000"))
                pingDelayText.setTextColor(Color.parseColor("#FF0000"))
            }
        } else {
            pingDelayText.text = "较好"
            textView.setTextColor(Color.parseColor("#FF9697AC"))
            pingDelayText.setTextColor(Color.parseColor("#FF4DFFBC"))
        }
    }
}
