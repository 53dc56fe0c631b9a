package com.zenvenor.oss

/**
 * 压缩 OSS 图片
 * @receiver String
 * @param width Int
 * @param height Int
 * @return String
 */
fun String?.scaleImage(width: Int = 200, height: Int = 200) =
  if (isNullOrEmpty()) {
    ""
  } else {
    "${this}" + if (contains("aliyuncs.com")) "?x-oss-process=image/resize,m_lfit,h_$height,w_$width" else ""
  }
