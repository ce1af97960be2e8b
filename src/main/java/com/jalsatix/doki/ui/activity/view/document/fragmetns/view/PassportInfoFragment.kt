/*
 * Builds the detail rows for a passport document, one DocInfoItem per field in a fixed order,
 * after the same argument-based creation as the other info fragments; a document of another type
 * yields the empty list inherited from UnknownDocumentInfoFragment.
 */
package com.jalsatix.doki.ui.activity.view.document.fragmetns.view

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.documents.PassportDocument
import com.jalsatix.doki.entities.others.DocInfoItem
import com.jalsatix.doki.helpers.toStringDate

class PassportInfoFragment : UnknownDocumentInfoFragment() {
    companion object {
        @JvmStatic
        fun newInstance(document: LoadedDocument) = PassportInfoFragment().apply {
            arguments = fillArgs(document)
        }
    }

    override fun initAdapterItems(document: LoadedDocument): List<DocInfoItem> {
        // The type test reads the fragment's stored document; the cast applies to the parameter,
        // whose fields fill the rows.
        return if (this.document is PassportDocument) {
            with (document as PassportDocument) {
                listOf(
                    DocInfoItem(getString(R.string.naming), documentDisplayName()),
                    DocInfoItem(getString(R.string.fio), fullName),
                    DocInfoItem(getString(R.string.gender), when (isMale) {
                        true -> getString(R.string.male_gender)
                        false -> getString(R.string.female_gender)
                        null -> ""
                    }),
                    DocInfoItem(getString(R.string.series), series),
                    DocInfoItem(getString(R.string.number), number),
                    DocInfoItem(getString(R.string.address), address),
                    DocInfoItem(getString(R.string.issuing_authority_code), issuingAuthority),
                    DocInfoItem(getString(R.string.place_of_birth), placeOfBirth),
                    DocInfoItem(getString(R.string.date_of_birth), dateOfBirth?.toStringDate()),
                    DocInfoItem(getString(R.string.date_of_issue), dateOfIssue?.toStringDate())
                )
            }
        } else super.initAdapterItems(document)
    }
}
