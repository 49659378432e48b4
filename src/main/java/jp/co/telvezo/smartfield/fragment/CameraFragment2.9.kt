package jp.co.telvezo.smartfield.fragment

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.co.telvezo.smartfield.R
import jp.co.telvezo.smartfield.multiEndpoint.Remote

class CameraFragment2 : Fragment() {

    class ChatHistoryAdapter : RecyclerView.Adapter<ChatHistoryAdapter.ViewHolder>() {

        private val data = mutableListOf<Chat>()
        var onAttachedFileClickListener: AttachedFilesAdapter.OnItemClickListener? = null

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val senderColorDot: ImageView = view.findViewById(R.id.chat_participant_color_dot)
            val senderName: TextView = view.findViewById(R.id.chat_sender_name)
            val msgRight: TextView = view.findViewById(R.id.chat_message_text_right)
            val msgBottom: TextView = view.findViewById(R.id.chat_message_text_bottom)
            val attachedFiles: RecyclerView = view.findViewById(R.id.chat_attached_files_recyclerView)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_chat, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Red is used when the sender is unknown.
            holder.senderColorDot.setColorFilter(data[position].sender?.color ?: Color.RED)
            // A null or empty sender name shows the fixed fallback label.
            holder.senderName.text = data[position].sender?.name.let { name ->
                if (name != null && name.isNotEmpty()) {
                    name
                } else {
                    "不明なユーザー"
                }
            }

            // Both views get the text, and visibility is reset on every bind, because recycled
            // rows may still carry the previous message's choice.
            holder.msgRight.apply {
                visibility = View.VISIBLE
                text = data[position].message
            }

            holder.msgBottom.apply {
                visibility = View.GONE
                text = data[position].message
            }

            holder.attachedFiles.apply {
                adapter = AttachedFilesAdapter(
                    data[position].fileNames,
                    data[position].fileTypes
                ).also {
                    // The outer listener is read when a click happens, so a listener set after
                    // binding still receives it.
                    it.onItemClickListener = object : AttachedFilesAdapter.OnItemClickListener {
                        override fun onClick(file: AttachedFilesAdapter.File) {
                            onAttachedFileClickListener?.onClick(file)
                        }
                    }
                }
                // The attached files list does not scroll on its own inside the chat row
                layoutManager = object : LinearLayoutManager(context) {
                    override fun canScrollVertically(): Boolean = false
                }
            }

            // Once laid out, a single-line message stays on the right, longer ones move below
            holder.itemView.post {
                holder.msgRight.apply {
                    visibility = if (lineCount == 1) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }
                // This must run after msgRight is decided, because it simply takes the opposite
                // visibility.
                holder.msgBottom.apply {
                    visibility = if (holder.msgRight.visibility == View.VISIBLE) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }

        fun add(chat: Chat) {
            data.add(chat)
            // The insert notification runs on the main looper, while the list is updated
            // immediately on the calling thread.
            Handler(Looper.getMainLooper()).post {
                notifyItemInserted(data.size - 1)
            }
        }

        data class Chat(
                val sender: Remote.Participant?,
                val message: String,
                val fileNames: List<String>,
                val fileTypes: List<Remote.FileType>
        )

    }

    class AttachedFilesAdapter(fileNames: List<String>, fileTypes: List<Remote.FileType>) : RecyclerView.Adapter<AttachedFilesAdapter.ViewHolder>() {

        private val data = mutableListOf<File>()
        var onItemClickListener: OnItemClickListener? = null

        init {
            addAll(fileNames, fileTypes)
        }

        inner class File(val name: String, val type: Remote.FileType)

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val fileName: TextView = view.findViewById(R.id.row_attached_file_name_text)
        }

        interface OnItemClickListener {
            fun onClick(file: File)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_chat_attached_file, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.apply {
                fileName.apply {
                    val string = SpannableString(data[position].name)
                    lateinit var span: ClickableSpan
                    span = object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            // The file is looked up by the row's layout position at click time,
                            // not by the position captured at bind.
                            onItemClickListener?.onClick(data[holder.layoutPosition])
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            // The text is drawn white instead of the default link colour.
                            ds.color = Color.WHITE
                        }
                    }
                    // The span covers the whole name, so any part of it is clickable.
                    string.setSpan(span, 0, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    text = string
                    // Without LinkMovementMethod the ClickableSpan never receives touches.
                    movementMethod = LinkMovementMethod.getInstance()
                }
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }

        fun addAll(fileNames: List<String>, fileTypes: List<Remote.FileType>) {
            var i = 0
            // Names and types are paired by index and the loop stops at the shorter list, so 3
            // names with 2 types yield 2 files and the extra name is dropped.
            while (i < fileNames.size && i < fileTypes.size) {
                data.add(File(fileNames[i], fileTypes[i]))
                i++
            }
            notifyItemRangeInserted(0, i)
        }

    }

}
