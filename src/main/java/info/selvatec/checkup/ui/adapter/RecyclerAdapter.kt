/*
 * Shows a mixed list in which each row's layout depends on the class of its item: a Professionals
 * gets a photo row, and any other item gets an assignment row. setItems replaces the whole list
 * and redraws it. onCreateViewHolder follows getItemViewType, so a ProfessionalViewHolder only
 * ever receives a Professionals. Rows are recycled, so each bind resets the text, the picture and
 * the click listener instead of keeping what the previous item left.
 */
package info.selvatec.checkup.ui.adapter

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import info.selvatec.checkup.R
import info.selvatec.checkup.model.Assignments
import info.selvatec.checkup.model.Professionals
import info.selvatec.checkup.ui.view.OnItemClickInterface
import info.selvatec.checkup.utils.CircleTransform

/**
 * Lists professionals or assignments; a tap on a row goes to the matching click callback.
 */
class RecyclerAdapter(val mAssignmentClick: OnItemClickInterface.onAssignmentClick,
                      val mProfessionalClick: OnItemClickInterface.onProfessionalClick) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The list is held by reference and not copied, so later changes by the caller show only after
     * setItems or another notify.
     */
    private var mItems: List<Any> = ArrayList()

    /**
     * The data type of the list as given by the presenter (TYPE_RESULTS_DATA for results, null
     * otherwise). Rows look the same for every type.
     */
    var mType: String? = null

    fun setItems(mData: List<Any>) {
        mItems = mData
        notifyDataSetChanged()
    }

    override fun getItemCount() = mItems.size

    /**
     * For example, a list holding a Professionals and then an Assignments gives types 1 and then
     * 0.
     */
    override fun getItemViewType(position: Int) = if (mItems[position] is Professionals) TYPE_PROFESSIONAL else TYPE_ASSIGNMENT

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val mInflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_PROFESSIONAL)
            ProfessionalViewHolder(mInflater.inflate(R.layout.item_professional, parent, false))
        else
            AssignmentViewHolder(mInflater.inflate(R.layout.item_assignment, parent, false))
    }

    /**
     * The when has no else branch, but onCreateViewHolder only builds these two holder types.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val mItem = mItems[position]
        when (holder) {
            is ProfessionalViewHolder -> holder.bind(mItem as Professionals, mProfessionalClick)
            is AssignmentViewHolder -> holder.bind(mItem, mAssignmentClick)
        }
    }

    class AssignmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * If the inflated layout lacks the id, the !! throws when the holder is created.
         */
        val mTxtTitle: TextView = itemView.findViewById<TextView>(R.id.mTxtItemTitle)!!
        val mTxtSubtitle: TextView = itemView.findViewById<TextView>(R.id.mTxtItemSubtitle)!!

        /**
         * Survey name over "professional - entity"; any other item shows its text and is not
         * clickable.
         */
        fun bind(mItem: Any, mClick: OnItemClickInterface.onAssignmentClick) {
            if (mItem is Assignments) {
                mTxtTitle.text = mItem.survey?.name
                // Blank parts are dropped so the separator never dangles: professional "P" with a
                // null entity gives "P", and with entity "E" gives "P - E".
                mTxtSubtitle.text = listOf<String?>(mItem.professional_name, mItem.entity_name)
                        .filterNot { it.isNullOrBlank() }.joinToString(" - ")
                itemView.setOnClickListener { mClick.OnItemClick(mItem) }
            } else {
                mTxtTitle.text = mItem.toString()
                mTxtSubtitle.text = ""
                // Removes a listener left on this recycled row by an assignment it showed earlier.
                itemView.setOnClickListener(null)
            }
        }
    }

    class ProfessionalViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mTxtTitle: TextView = itemView.findViewById<TextView>(R.id.mTxtItemTitle)!!
        val mTxtSubtitle: TextView = itemView.findViewById<TextView>(R.id.mTxtItemSubtitle)!!
        val mImgPhoto: ImageView = itemView.findViewById<ImageView>(R.id.mImgItemPhoto)!!
        /**
         * The layout's picture, put back on rows whose professional has no photo.
         */
        private val mDefaultPhoto: Drawable? = mImgPhoto.drawable

        /**
         * The name parts over the entity (name is the professional's identification type).
         */
        fun bind(mProf: Professionals, mClick: OnItemClickInterface.onProfessionalClick) {
            // Blank name parts are skipped, so first "A", an empty middle and last "B" read "A B".
            mTxtTitle.text = listOf<String?>(mProf.first_name, mProf.middle_name, mProf.last_name, mProf.maiden_name)
                    .filterNot { it.isNullOrBlank() }.joinToString(" ")
            mTxtSubtitle.text = mProf.entity_name

            val mPicasso = Picasso.with(itemView.context)
            // Stops a load still running for the row's previous item, so a late image cannot land
            // on this one.
            mPicasso.cancelRequest(mImgPhoto)
            if (!mProf.photo.isNullOrBlank()) {
                // Picasso loads asynchronously and puts the circled result into the view when it
                // is ready.
                mPicasso.load(mProf.photo)
                        .transform(CircleTransform(itemView.context, false))
                        .into(mImgPhoto)
            } else {
                // Without this reset, a recycled row would keep the previous professional's photo.
                mImgPhoto.setImageDrawable(mDefaultPhoto)
            }
            itemView.setOnClickListener { mClick.onProfClick(mProf) }
        }
    }

    companion object {
        /**
         * The two values only have to differ and to match between getItemViewType and
         * onCreateViewHolder.
         */
        private const val TYPE_ASSIGNMENT = 0
        private const val TYPE_PROFESSIONAL = 1
    }
}
