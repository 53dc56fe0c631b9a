/*
 * A screen whose onCreate only runs BaseActivity's setup and then sets its title.
 */
package com.zenvenor.hassan_food.mine

import android.os.Bundle
import com.zenvenor.base.BaseActivity

class HouseKeepingServiceListActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initTitle("家政服务")
    }
}
