// Stand-in for TextBannerView: called with the tapped line and its index.
package com.superluo.textbannerlibrary

interface ITextBannerItemClickListener {
    fun onItemClick(data: String?, position: Int)
}
