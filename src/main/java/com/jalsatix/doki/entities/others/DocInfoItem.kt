/*
 * One labelled value with a color resource, primary color by default.
 */
package com.jalsatix.doki.entities.others

import com.jalsatix.doki.R

class DocInfoItem(var title: String, var valueTitle: String?, var valueColor: Int = R.color.colorPrimary)
