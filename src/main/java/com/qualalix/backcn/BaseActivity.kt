package com.qualalix.backcn

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's tab activity.
 */
open class BaseActivity : AppCompatActivity()
