/*
 * Lists past survey answers, one item_history row per history value. Each row shows the answer
 * rendered as HTML through the response_html string, plus the answer's start time. Multiple-choice
 * answers are turned from stored option ids into option names before display. Assigning a new list
 * to items refreshes the whole list.
 */
package info.selvatec.checkup.ui.adapter

import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import info.selvatec.checkup.R
import info.selvatec.checkup.model.ResponseSurveyResults
import info.selvatec.checkup.utils.Consts
import info.selvatec.checkup.utils.parseToFormat

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import kotlin.properties.Delegates

class HistoryAdapter : RecyclerView.Adapter<HistoryAdapter.ViewHolder>(){

    /**
     * As with any observable delegate, only assigning a new list triggers notifyDataSetChanged;
     * changing the list in place does not.
     */
    var items: List<ResponseSurveyResults.history.history_values> by Delegates.observable(ArrayList()) { _, _, _ ->
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layout = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_history, parent, false)
        return ViewHolder(layout)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindHistory(items[position])
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mTxtResponse: TextView
        var mTxtDate: TextView

        init {
            mTxtResponse = itemView.findViewById(R.id.mTxtHistoryResponse)
            mTxtDate = itemView.findViewById(R.id.mTxtHistoryDateTime)
        }

        fun bindHistory(mHistory: ResponseSurveyResults.history.history_values){
            // Multiple-choice answers store value as comma-separated option ids, which are mapped to
            // option names; other types show value as is.
            if (mHistory.question_type_id != Consts.QUESTION_TYPE_MULTIPLE){
                val resString = itemView.context.getString(R.string.response_html, mHistory.value)

                // The overload with FROM_HTML_MODE_LEGACY exists only from API 24 (N). Older
                // devices use the single-argument call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    mTxtResponse.text = Html.fromHtml(resString, Html.FROM_HTML_MODE_LEGACY)
                else
                    mTxtResponse.text = Html.fromHtml(resString)

                // init_date holds seconds, and multiplying by the Long 1000L gives the
                // milliseconds Date expects. For example, 1500 becomes 1,500,000 ms.
                val mDate = Date(mHistory.init_date * 1000L)
                // A new formatter is built per bind with day, short month name, year and 12-hour
                // hh:mm without an AM/PM marker. Its time zone is set to UTC rather than the
                // device zone.
                val mFormat = SimpleDateFormat("d MMM yyyy, hh:mm")
                mFormat.timeZone = TimeZone.getTimeZone("UTC")
                mTxtDate.text = mFormat.format(mDate)
            }else{
                val mResponse: StringBuilder = StringBuilder()
                // For example, value "2,5" with options id 2 "Dolor" and id 5 "Fiebre" builds
                // "Dolor, Fiebre, ". Ids with no matching option add nothing, and a piece that is
                // not a number makes toInt throw.
                for (mOption in mHistory.value.split(",")){
                    for (mV in mHistory.options){
                        if (mV.id == mOption.toInt()){
                            mResponse.append("${mV.name}, ")
                        }
                    }
                }
                // Quitar el último separador ", "
                if (mResponse.length >= 2) mResponse.setLength(mResponse.length - 2)
                val resString = itemView.context.getString(R.string.response_html, mResponse.toString())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    mTxtResponse.text = Html.fromHtml(resString, Html.FROM_HTML_MODE_LEGACY)
                else
                    mTxtResponse.text = Html.fromHtml(resString)

                // The same seconds-to-milliseconds conversion is used here, but formatting goes
                // through the parseToFormat extension, called once for the date and once for the
                // time.
                val mDate = Date(mHistory.init_date * 1000L)
                mTxtDate.text = "${mDate.parseToFormat("d MMM yyyy")}, ${mDate.parseToFormat("hh:mm")}"
            }
        }
    }
}
