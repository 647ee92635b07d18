// Stand-in for the code the retired Kotlin Android Extensions plugin generated for
// res/layout/fragment_direction.xml (`import kotlinx.android.synthetic.main.fragment_direction.*`):
// one extension property per view id, looked up in the fragment's view, typed as in the layout.

package kotlinx.android.synthetic.main.fragment_direction

import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obratec.helper.R

val Fragment.connect_statusView: FrameLayout get() = view!!.findViewById(R.id.connect_statusView)
val Fragment.connect_labelTextView: TextView get() = view!!.findViewById(R.id.connect_labelTextView)
val Fragment.direction_swipeRefreshLayout: SwipeRefreshLayout get() = view!!.findViewById(R.id.direction_swipeRefreshLayout)
val Fragment.direction_recyclerView: RecyclerView get() = view!!.findViewById(R.id.direction_recyclerView)
val Fragment.layer_listView: ListView get() = view!!.findViewById(R.id.layer_listView)
val Fragment.direction_controlView: FrameLayout get() = view!!.findViewById(R.id.direction_controlView)
