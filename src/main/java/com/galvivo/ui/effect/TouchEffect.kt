package com.galvivo.ui.effect

import android.view.View

/** Calls [onClick] when the view is clicked. */
fun View.setTouchEffect(onClick: (View) -> Unit) = setOnClickListener(onClick)
