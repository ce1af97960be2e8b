package com.jalsatix.doki.entities.model

/**
 * Recursive node whose items are child nodes; every field may be null.
 */
class TreeItem<T>(var document: T?, var name: String?, var items: List<TreeItem<T>>?)
