// Stand-in for OkGo: cache modes (only NO_CACHE is used; nothing is cached).
package com.lzy.okgo.cache

enum class CacheMode { NO_CACHE }
