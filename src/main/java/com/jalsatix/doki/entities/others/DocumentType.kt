/*
 * Describes one document type by its id, with a color, a display name, a default image, document
 * counts and an optional image file. The id drives the derived values: color is looked up through
 * DocumentTypes once at construction, while name and defaultImage are recomputed from the id on
 * every read. So assigning a new id later changes name and defaultImage but leaves color as it
 * was.
 */
package com.jalsatix.doki.entities.others

import com.jalsatix.doki.R
import java.io.File

open class DocumentType {

    var id: String
    // The stored value is kept but the getter always derives the image from the type id
    var defaultImage: Int = 0
        get() = when (id) {
            "InternationalPassport" -> R.drawable.ic_type_international_passport
            "LoyalCard" -> R.drawable.ic_type_loyality_card
            "Osago" -> R.drawable.ic_file
            "DrivingLicense" -> R.drawable.ic_type_driving_licence
            "Passport" -> R.drawable.ic_type_passport
            "PensionInsurance" -> R.drawable.ic_type_snils
            else -> R.drawable.ic_file
        }
    var color: Int
    var documentsCount: Int = 0
    var unreadDocumentsCount: Int = 0

    var image: File? = null

    constructor(id: String) {
        this.id = id
        this.color = DocumentTypes.getColor(this.id)
    }

    /**
     * Delegates to the id constructor so color is set before the counts and image are assigned.
     */
    constructor(id: String, documentsCount: Int, unreadDocumentsCount: Int, image: File?) : this(id) {
        this.documentsCount = documentsCount
        this.unreadDocumentsCount = unreadDocumentsCount
        this.image = image
    }

    /**
     * Has no backing field, so it calls DocumentTypes.documentTypeToName each time it is read.
     */
    val name: String
        get() = DocumentTypes.documentTypeToName(id)


    interface OnItemClickListener {
        fun onItemClick(documentType: DocumentType?)
    }
}
