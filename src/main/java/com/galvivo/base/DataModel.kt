package com.galvivo.base

/** The base of the SDK's result data classes. */
open class DataModel
