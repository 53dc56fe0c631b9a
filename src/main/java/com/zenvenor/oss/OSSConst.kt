/*
 * Holds fixed OSS settings as compile-time constants: bucket name, project directory address,
 * region endpoint and token service address.
 */
package com.zenvenor.oss

object OSSConst {

  // Bucket 名字
  const val BUCKET_NAME = "demo-bucket"

  // OSS 每个项目的目录名
  const val SERVER_URL = "https://demo-bucket.example/project/"

  // 存储空间（bucket）所在的地域节点
  const val OSS_ENDPOINT = "https://oss-cn-zhangjiakou.aliyuncs.com"

  // 授权服务地址
  const val STS_SERVER_URL = "https://app.example/rest/user/getToken.cs"
}
