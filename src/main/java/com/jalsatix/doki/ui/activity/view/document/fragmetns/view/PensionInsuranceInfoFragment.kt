/*
 * Lists a pension insurance document as DocInfoItem rows in a fixed order, built from the cast
 * parameter; when the fragment's document is of another type, the parent's empty list is returned
 * and nothing is shown.
 */
package com.jalsatix.doki.ui.activity.view.document.fragmetns.view

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.documents.PensionInsuranceDocument
import com.jalsatix.doki.entities.others.DocInfoItem
import com.jalsatix.doki.helpers.toStringDate

class PensionInsuranceInfoFragment: UnknownDocumentInfoFragment() {
    companion object {
        @JvmStatic
        fun newInstance(document: LoadedDocument) = PensionInsuranceInfoFragment().apply {
            arguments = fillArgs(document)
        }
    }

    override fun initAdapterItems(document: LoadedDocument): List<DocInfoItem> {
        // The check is on the fragment's document property, but the values are read from the
        // parameter passed in.
        return if (this.document is PensionInsuranceDocument) {
            with (document as PensionInsuranceDocument) {
                listOf(
                    DocInfoItem(getString(R.string.naming), documentDisplayName()),
                    DocInfoItem(getString(R.string.fio), fullName),
                    DocInfoItem(getString(R.string.gender), when (isMale) {
                        true -> getString(R.string.male_gender)
                        false -> getString(R.string.female_gender)
                        null -> ""
                    }),
                    DocInfoItem(getString(R.string.number), number),
                    DocInfoItem(getString(R.string.place_of_birth), placeOfBirth),
                    DocInfoItem(getString(R.string.date_of_birth), dateOfBirth?.toStringDate()),
                )
            }
        } else super.initAdapterItems(document)
    }
}
