/*
 * Shows a driving license as a list of detail rows. newInstance stores the document in the
 * arguments. When the stored document is a DrivingLicenseDocument, initAdapterItems returns ten
 * rows: the display name, the holder's name, date and place of birth, the number, the issue and
 * expiry dates, the category, the residence and the issuing authority. Any other document gets the
 * parent's rows.
 */
package com.jalsatix.doki.ui.activity.view.document.fragmetns.view

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.DrivingLicenseDocument
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.others.DocInfoItem
import com.jalsatix.doki.helpers.toStringDate

class DrivingLicenseInfoFragment : UnknownDocumentInfoFragment() {

    companion object {

        @JvmStatic
        fun newInstance(document: LoadedDocument): DrivingLicenseInfoFragment {
            val fragment = DrivingLicenseInfoFragment()
            fragment.arguments = fillArgs(document)
            return fragment
        }
    }


    override fun initAdapterItems(document: LoadedDocument): List<DocInfoItem> {
        // The type is checked on the fragment's own document; the given one is cast to it
        if (this.document is DrivingLicenseDocument) {
            // The cast smart-casts the parameter so its license fields can be read below.
            document as DrivingLicenseDocument
            // Each date goes through toStringDate only when present, so a null date leaves that
            // row's value null instead of failing. Rows appear in list order.
            return listOf(
                DocInfoItem(getString(R.string.naming), document.documentDisplayName()),
                DocInfoItem(getString(R.string.fio), document.fullName),
                DocInfoItem(getString(R.string.date_of_birth), document.dateOfBirth?.toStringDate()),
                DocInfoItem(getString(R.string.place_of_birth), document.placeOfBirth),
                DocInfoItem(getString(R.string.number), document.number),
                DocInfoItem(getString(R.string.date_of_issue), document.dateOfIssue?.toStringDate()),
                DocInfoItem(getString(R.string.validity), document.expirationDate?.toStringDate()),
                DocInfoItem(getString(R.string.category), document.category),
                DocInfoItem(getString(R.string.living_place), document.placeOfResidence),
                DocInfoItem(getString(R.string.giving_organ), document.issuingAuthority)
            )
        } else {
            return super.initAdapterItems(document)
        }
    }
}
