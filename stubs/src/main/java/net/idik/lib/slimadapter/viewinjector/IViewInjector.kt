// Stand-in for SlimAdapter's view injector: binds values and listeners to the views of one row, by id.
package net.idik.lib.slimadapter.viewinjector

import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView

abstract class IViewInjector<VI : IViewInjector<VI>> {
    fun interface Action<V : View> {
        fun action(view: V)
    }

    abstract fun <T : View> findViewById(id: Int): T
    abstract fun text(id: Int, text: CharSequence?): VI
    abstract fun textColor(id: Int, color: Int): VI
    abstract fun image(id: Int, res: Int): VI
    abstract fun visibility(id: Int, visibility: Int): VI
    abstract fun clicked(id: Int, listener: View.OnClickListener?): VI
    abstract fun longClicked(id: Int, listener: View.OnLongClickListener?): VI
    abstract fun <V : View> with(id: Int, action: Action<V>): VI

    @JvmName("withView")
    fun with(id: Int, action: Action<View>): VI = with<View>(id, action)
}

class DefaultViewInjector(private val itemView: View) : IViewInjector<DefaultViewInjector>() {
    private val views = SparseArray<View>()

    @Suppress("UNCHECKED_CAST")
    override fun <T : View> findViewById(id: Int): T =
        (views.get(id) ?: itemView.findViewById<View>(id).also { views.put(id, it) }) as T

    override fun text(id: Int, text: CharSequence?) = apply { findViewById<TextView>(id).text = text }
    override fun textColor(id: Int, color: Int) = apply { findViewById<TextView>(id).setTextColor(color) }
    override fun image(id: Int, res: Int) = apply { findViewById<ImageView>(id).setImageResource(res) }
    override fun visibility(id: Int, visibility: Int) = apply { findViewById<View>(id).visibility = visibility }
    override fun clicked(id: Int, listener: View.OnClickListener?) = apply { findViewById<View>(id).setOnClickListener(listener) }
    override fun longClicked(id: Int, listener: View.OnLongClickListener?) =
        apply { findViewById<View>(id).setOnLongClickListener(listener) }

    override fun <V : View> with(id: Int, action: Action<V>) = apply { action.action(findViewById(id)) }
}
