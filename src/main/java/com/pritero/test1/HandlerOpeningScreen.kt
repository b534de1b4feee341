package com.pritero.test1

var RHS_POINTS: Int? = null
