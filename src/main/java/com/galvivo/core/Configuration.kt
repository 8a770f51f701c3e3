/*
 * Lets com.galvivo.core code name com.galvivo.Configuration directly.
 */
package com.galvivo.core

typealias Configuration = com.galvivo.Configuration
