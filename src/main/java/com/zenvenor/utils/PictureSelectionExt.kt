/*
 * Passes a LocalMedia result and cancel listener, configured in a block, to forResult on a picture
 * selection model.
 */
package com.zenvenor.utils

import com.luck.picture.lib.PictureSelectionModel
import com.luck.picture.lib.entity.LocalMedia

fun PictureSelectionModel.callback(listener: _OnResultCallbackListener<LocalMedia>.() -> Unit) {
    _OnResultCallbackListener<LocalMedia>().apply { listener() }.run { forResult(this) }
}
