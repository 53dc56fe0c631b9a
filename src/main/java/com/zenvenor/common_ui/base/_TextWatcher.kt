package com.zenvenor.common_ui.base

import android.text.Editable
import android.text.TextWatcher

/**
 * Each setter replaces any lambda set before it. Unset callbacks do nothing, so callers set only
 * the ones they need.
 */
open class _TextWatcher : TextWatcher{
    private var _afterTextChanged:((s: Editable) ->Unit)?=null
    fun afterTextChanged(listener: (s: Editable) ->Unit){
        _afterTextChanged = listener
    }
    private var _beforeTextChanged:((s:CharSequence,start:Int,count:Int,after:Int)->Unit)?=null
    fun beforeTextChanged(listener:(s: CharSequence,start: Int,count: Int,after: Int)->Unit){
        _beforeTextChanged = listener
    }
    private var _onTextChanged:((s: CharSequence,start: Int,before: Int,count: Int)->Unit)?=null
    fun onTextChanged(listener:(s: CharSequence,start: Int,before: Int,count: Int)->Unit){
        _onTextChanged = listener
    }
    /**
     * This method is called to notify you that, within [s], the [count] characters beginning at [start] have just replaced old text that had length [before].
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        _onTextChanged?.invoke(s,start,before,count)
    }

    /**
     * s is editable here. Changing it calls this watcher again, so any edit needs a guard against
     * endless recursion.
     */
    override fun afterTextChanged(s: Editable) {
        _afterTextChanged?.invoke(s)
    }

    /**
     * This method is called to notify you that, within [s], the [count] characters beginning at [start] are about to be replaced by new text with length [after].
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        _beforeTextChanged?.invoke(s,start,count, after)
    }

}
