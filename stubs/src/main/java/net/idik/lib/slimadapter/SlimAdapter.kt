// Stand-in for SlimAdapter: a RecyclerView adapter whose rows are bound by injectors registered per data type.
package net.idik.lib.slimadapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import net.idik.lib.slimadapter.viewinjector.DefaultViewInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

fun interface SlimInjector<T> {
    fun onInject(data: T, injector: IViewInjector<*>)
}

open class SlimAdapter : RecyclerView.Adapter<SlimAdapter.SlimViewHolder>() {
    private class Entry(val type: Class<*>, val layoutRes: Int, val injector: SlimInjector<Any?>)

    class SlimViewHolder(itemView: android.view.View) : RecyclerView.ViewHolder(itemView) {
        val injector = DefaultViewInjector(itemView)
    }

    private val entries = ArrayList<Entry>()
    private var data: List<*>? = null

    inline fun <reified T : Any> register(layoutRes: Int, injector: SlimInjector<T>): SlimAdapter =
        register(T::class.java, layoutRes, injector)

    @Suppress("UNCHECKED_CAST")
    fun <T> register(type: Class<T>, layoutRes: Int, injector: SlimInjector<T>): SlimAdapter {
        entries.add(Entry(type, layoutRes, injector as SlimInjector<Any?>))
        return this
    }

    fun attachTo(recyclerView: RecyclerView): SlimAdapter {
        recyclerView.adapter = this
        return this
    }

    fun updateData(data: List<*>?): SlimAdapter {
        this.data = data
        notifyDataSetChanged()
        return this
    }

    fun getItem(position: Int): Any? = data?.get(position)

    override fun getItemCount(): Int = data?.size ?: 0

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        val index = entries.indexOfFirst { it.type.isInstance(item) }
        if (index < 0) throw IllegalStateException("No injector registered for ${item?.javaClass?.name}")
        return index
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SlimViewHolder =
        SlimViewHolder(LayoutInflater.from(parent.context).inflate(entries[viewType].layoutRes, parent, false))

    override fun onBindViewHolder(holder: SlimViewHolder, position: Int) {
        entries[getItemViewType(position)].injector.onInject(getItem(position), holder.injector)
    }

    companion object {
        @JvmStatic
        fun create(): SlimAdapter = SlimAdapter()
    }
}

class SlimAdapterEx : SlimAdapter()
