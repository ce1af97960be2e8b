package com.jalsatix.doki.entities.model

import com.jalsatix.doki.entities.documents.LoadedDocument

/**
 * Recursive node whose Items are child nodes; every field may be null.
 */
class TreeItem(var Document: LoadedDocument?, var Name: String?, var Items: List<TreeItem>?)
