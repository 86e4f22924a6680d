package com.melmeza.relayterm.ui.viewmodel

/** A single file or directory entry in a listing. */
data class DirEntry(val name: String, val path: String, val isDirectory: Boolean)
