/*
 * Shows chat messages in a RecyclerView, one item_chat card per message. A message whose sender
 * equals its current patient is aligned right on the chatLocal colour; any other message is
 * aligned left on white. Assigning a new list to items redraws every row.
 */
package info.selvatec.checkup.ui.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import info.selvatec.checkup.R
import info.selvatec.checkup.model.Messages

import kotlin.properties.Delegates

class ChatAdapter : RecyclerView.Adapter<ChatAdapter.ViewHolder>(){

    /**
     * Only reassigning the property calls notifyDataSetChanged. Adding to the existing ArrayList
     * does not, so callers must assign a list to refresh.
     */
    var items: ArrayList<Messages> by Delegates.observable(ArrayList()) { _, _, _ ->
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val  layout =  LayoutInflater.from(parent.context).inflate(R.layout.item_chat, parent, false)
        return ViewHolder(layout)
    }

    override fun getItemCount() = items.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mTxtMessage: TextView = itemView.findViewById(R.id.mTxtChatMessage)
        var mDate: TextView = itemView.findViewById(R.id.mTxtChatDate)
        var mLinear: LinearLayout = itemView.findViewById(R.id.mLinearChat)
        var mCard: CardView = itemView.findViewById(R.id.mCardChat)

        /**
         * New LayoutParams are built on every bind, so a recycled card does not keep the previous
         * message's alignment rule or margin.
         */
        fun bindView(mMessage: Messages){
            val params: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            if (mMessage.mCurrentPatient == mMessage.mFrom){
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                // The 70 is a margin in raw pixels, leaving a gap on the side opposite the bubble.
                params.leftMargin = 70
                mLinear.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.chatLocal))
            }else{
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                params.rightMargin = 70
                mLinear.setBackgroundColor(Color.WHITE)
            }
            mCard.layoutParams = params
            mTxtMessage.text = mMessage.mMessage
            mDate.text = mMessage.mDate
        }
    }
}
