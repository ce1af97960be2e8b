/*
 * Maps each loaded document to the fragment that shows it, once for read-only viewing and once for
 * editing, by testing its runtime subtype in a when. Viewing fragments are built from the whole
 * document object, while editing fragments receive only its id. Both methods sit in the companion
 * object, so callers such as EditDocumentActivity use them without creating an instance. A subtype
 * not listed falls to an unknown-document fragment instead of failing, so a new document class
 * still opens but shows the fallback until each method gets a branch for it.
 */
package com.jalsatix.doki.ui.activity.view.document

import androidx.fragment.app.Fragment

import com.jalsatix.doki.entities.documents.AcquiringReceiptDocument
import com.jalsatix.doki.entities.documents.BoardingPassDocument
import com.jalsatix.doki.entities.documents.CashierOrderDocument
import com.jalsatix.doki.entities.documents.ClaimCheckDocument
import com.jalsatix.doki.entities.documents.ContractDocument
import com.jalsatix.doki.entities.documents.DrivingLicenseDocument
import com.jalsatix.doki.entities.documents.InternationalPassportDocument
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.documents.LoyalcardDocument
import com.jalsatix.doki.entities.documents.MedicalPolicyDocument
import com.jalsatix.doki.entities.documents.MedicalPrescriptionDocument
import com.jalsatix.doki.entities.documents.NotProcessedDocument
import com.jalsatix.doki.entities.documents.OsagoDocument
import com.jalsatix.doki.entities.documents.PassportDocument
import com.jalsatix.doki.entities.documents.PensionInsuranceDocument
import com.jalsatix.doki.entities.documents.RailwayTicketDocument
import com.jalsatix.doki.entities.documents.ReceiptDocument
import com.jalsatix.doki.entities.documents.SalesReceiptDocument
import com.jalsatix.doki.entities.documents.WarrantyCardDocument
import com.jalsatix.doki.ui.activity.view.document.fragmetns.edit.AcquiringReceiptFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.edit.BoardingPassFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.edit.CashierOrderFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.edit.ClaimCheckFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.edit.ContractFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.edit.DrivingLicenseFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.edit.InternationalPassportFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.edit.LoyalcardFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.edit.MedicalPolicyFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.edit.MedicalPrescriptionFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.edit.NotProcessedDocumentFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.edit.OsagoFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.edit.PassportFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.edit.PensionInsuranceFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.edit.RailwayTicketFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.edit.ReceiptFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.edit.SalesReceiptFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.edit.UnknownDocumentFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.edit.WarrantyCardFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.view.AcquiringReceiptInfoFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.view.BaseDocumentInfoFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.view.CashierInfoFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.view.DrivingLicenseInfoFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.view.InternationalPassportInfoFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.view.OsagoInfoFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.view.PassportInfoFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.view.PensionInsuranceInfoFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.view.ReceiptInfoFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.view.SimpleDocumentInfoFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.view.UnknownDocumentInfoFragment

/**
 * Holds no state of its own; all behaviour sits in the companion functions.
 */
class DocumentFragmentFactory {
    companion object{
        /**
         * Returns the viewing fragment: eight subtypes get a dedicated info fragment, ten share
         * SimpleDocumentInfoFragment, and anything else gets UnknownDocumentInfoFragment. The
         * declared return type means any info fragment added here must be a
         * BaseDocumentInfoFragment.
         */
        fun createViewInfoFragment(document: LoadedDocument): BaseDocumentInfoFragment {
            // Branches are tested top to bottom and the first matching is check wins, so if one
            // listed document class extended another listed one, its position here would decide
            // which fragment it gets.
            when (document) {
                is AcquiringReceiptDocument -> {
                    return AcquiringReceiptInfoFragment.newInstance(document)
                }
                is BoardingPassDocument -> {
                    // Boarding passes get a dedicated edit fragment but only the generic info
                    // view.
                    return SimpleDocumentInfoFragment.newInstance(document)
                }
                is CashierOrderDocument -> {
                    return CashierInfoFragment.newInstance(document)
                }
                is ClaimCheckDocument,
                is ContractDocument -> {
                    // Comma-separated is checks share one branch, so no smart cast to a single
                    // subtype happens and the document reaches newInstance as a LoadedDocument.
                    return SimpleDocumentInfoFragment.newInstance(document)
                }
                is DrivingLicenseDocument -> {
                    return DrivingLicenseInfoFragment.newInstance(document)
                }
                is InternationalPassportDocument -> {
                    return InternationalPassportInfoFragment.newInstance(document)
                }
                is LoyalcardDocument,
                is MedicalPolicyDocument,
                is MedicalPrescriptionDocument,
                is NotProcessedDocument -> {
                    // A not-processed document also uses the generic view, while editing it goes
                    // to its own NotProcessedDocumentFragment.
                    return SimpleDocumentInfoFragment.newInstance(document)
                }
                is OsagoDocument -> {
                    return OsagoInfoFragment.newInstance(document)
                }
                is PassportDocument -> {
                    return PassportInfoFragment.newInstance(document)
                }
                is PensionInsuranceDocument -> {
                    return PensionInsuranceInfoFragment.newInstance(document)
                }
                is RailwayTicketDocument -> {
                    // Railway tickets map to the same generic fragment as the grouped branches;
                    // only the branch is separate.
                    return SimpleDocumentInfoFragment.newInstance(document)
                }
                is ReceiptDocument -> {
                    return ReceiptInfoFragment.newInstance(document)
                }
                is SalesReceiptDocument,
                is WarrantyCardDocument -> {
                    return SimpleDocumentInfoFragment.newInstance(document)
                }
                else -> {
                    // Fallback for any LoadedDocument subtype not matched above; it also keeps the
                    // when exhaustive without naming every class.
                    return UnknownDocumentInfoFragment.newInstance(document)
                }
            }
        }

        /**
         * Returns the editing fragment; unlike the viewing side, each of the eighteen listed
         * subtypes has its own fragment, plus the fallback. Every newInstance gets only
         * document.id, not the document object itself.
         */
        fun createEditInfoFragment(document: LoadedDocument): Fragment {
            when (document) {
                is AcquiringReceiptDocument -> {
                    return AcquiringReceiptFragment.newInstance(document.id)
                }
                is BoardingPassDocument -> {
                    return BoardingPassFragment.newInstance(document.id)
                }
                is CashierOrderDocument -> {
                    return CashierOrderFragment.newInstance(document.id)
                }
                is ClaimCheckDocument -> {
                    return ClaimCheckFragment.newInstance(document.id)
                }
                is ContractDocument -> {
                    return ContractFragment.newInstance(document.id)
                }
                is DrivingLicenseDocument -> {
                    return DrivingLicenseFragment.newInstance(document.id)
                }
                is InternationalPassportDocument -> {
                    return InternationalPassportFragment.newInstance(document.id)
                }
                is LoyalcardDocument -> {
                    return LoyalcardFragment.newInstance(document.id)
                }
                is MedicalPolicyDocument -> {
                    return MedicalPolicyFragment.newInstance(document.id)
                }
                is MedicalPrescriptionDocument -> {
                    return MedicalPrescriptionFragment.newInstance(document.id)
                }
                is NotProcessedDocument -> {
                    return NotProcessedDocumentFragment.newInstance(document.id)
                }
                is OsagoDocument -> {
                    return OsagoFragment.newInstance(document.id)
                }
                is PassportDocument -> {
                    return PassportFragment.newInstance(document.id)
                }
                is PensionInsuranceDocument -> {
                    return PensionInsuranceFragment.newInstance(document.id)
                }
                is RailwayTicketDocument -> {
                    return RailwayTicketFragment.newInstance(document.id)
                }
                is ReceiptDocument -> {
                    return ReceiptFragment.newInstance(document.id)
                }
                is SalesReceiptDocument -> {
                    return SalesReceiptFragment.newInstance(document.id)
                }
                is WarrantyCardDocument -> {
                    return WarrantyCardFragment.newInstance(document.id)
                }
                else -> {
                // Fallback edit fragment for unmatched subtypes, likewise given only the id.
                return UnknownDocumentFragment.newInstance(document.id)
                }
            }
        }
    }
}
