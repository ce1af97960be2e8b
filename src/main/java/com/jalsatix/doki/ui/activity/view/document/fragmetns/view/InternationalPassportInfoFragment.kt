/*
 * Shows an international passport as a list of detail rows. newInstance stores the document in the
 * arguments. When the stored document is an InternationalPassportDocument, initAdapterItems
 * returns ten rows, running from the name and gender through the document number, citizenship and
 * issuing authority to the birth, issue and expiry dates. Any other document gets the parent's
 * rows.
 */
package com.jalsatix.doki.ui.activity.view.document.fragmetns.view

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.InternationalPassportDocument
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.others.DocInfoItem
import com.jalsatix.doki.helpers.toStringDate

class InternationalPassportInfoFragment : UnknownDocumentInfoFragment() {

    companion object {

        @JvmStatic
        fun newInstance(document: LoadedDocument): InternationalPassportInfoFragment {
            val fragment = InternationalPassportInfoFragment()
            fragment.arguments = fillArgs(document)
            return fragment
        }
    }


    override fun initAdapterItems(document: LoadedDocument): List<DocInfoItem> {
        // The type is checked on the fragment's own document; the given one is cast to it
        if (this.document is InternationalPassportDocument) {
            // The cast smart-casts the parameter for the passport field reads below.
            document as InternationalPassportDocument
            // Dates are formatted only when non-null, so a missing date leaves its row's value
            // null.
            return listOf(
                DocInfoItem(getString(R.string.naming), document.documentDisplayName()),
                DocInfoItem(getString(R.string.fio), document.fullName),
                DocInfoItem(
                    getString(R.string.gender), when(document.isMale) {
                        // isMale has three states here. True picks the male label, false picks the
                        // female label, and null falls to else, which gives an empty value.
                        true -> getString(R.string.male_gender)
                        false -> getString(R.string.female_gender)
                        else -> ""
                    }
                ),
                DocInfoItem(getString(R.string.document_number), document.documentNumber),
                DocInfoItem(getString(R.string.citizenship), document.citizenship),
                DocInfoItem(getString(R.string.place_of_birth), document.placeOfBirth),
                DocInfoItem(getString(R.string.giving_organ), document.issuingAuthority),
                DocInfoItem(getString(R.string.date_of_birth), document.dateOfBirth?.toStringDate()),
                DocInfoItem(getString(R.string.date_of_issue), document.dateOfIssue?.toStringDate()),
                DocInfoItem(getString(R.string.validity), document.expirationDate?.toStringDate())
            )
        } else {
            return super.initAdapterItems(document)
        }
    }
}
