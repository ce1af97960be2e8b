/*
 * Lets an object create the BaseFragment that is used to edit it.
 */
package com.jalsatix.doki.interfaces

import com.jalsatix.doki.ui.fragments.BaseFragment

public interface IObjectEditFragment {
    fun createEditFragment(): BaseFragment
}
