/*
 * Builds CurrentStepUIViewModel objects for one capture step: title, title parts, bottom text,
 * frame aspect ratio and instruction kind. update stores the UI settings, partner info, step name
 * and (if non-null) document type in mutable fields, then calls createViewModel. Every derived
 * getter reads those fields, so createViewModel called alone uses whatever the last update left,
 * or the defaults: an empty step, passport and no settings. Steps are matched by comparing the
 * string to Step enum names.
 */
package app.steps

import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaUISettings
import com.gallaza.idenfysdk.core.common.presentation.models.InstructionEnum
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeEnum
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo
import com.gallazaSdk.R

class CurrentStepUiViewModelFactory() {
    /**
     * Holds a Step enum name as text. While it is empty, each when below takes its else branch or
     * no branch, so the defaults apply.
     */
    private var step = ""
    /**
     * Replaced only by a non-null type in update, so a null keeps the type from the previous call.
     */
    private var documentType: DocumentTypeEnum = DocumentTypeEnum.PASSPORT
    /**
     * Used by getRatio only for ID card front and back; defaultRatio covers every other non-face
     * case.
     */
    private val cardRatio = 1.5789474f
    private val defaultRatio = 1.4367816f
    private var partnerInfo: PartnerInfo = PartnerInfo()
    private var uiSettings: GallazaUISettings? = null


    /**
     * A pair of a string resource and an optional literal. Known steps give only a resource, and
     * FACE gives the empty-string resource with null. Unknown steps give the empty-string resource
     * plus the step name with underscores turned into spaces, e.g. "PROOF_OF_ADDRESS" becomes
     * "PROOF OF ADDRESS".
     */
    private val title: Pair<Int, String?>
        get() {
            var output: Pair<Int, String?>
            when (step) {
                Step.FRONT.name -> if (documentType == DocumentTypeEnum.PASSPORT) {
                    output =
                        Pair(R.string.gallaza_overlay_title_passport, null)
                } else {
                    output = Pair(R.string.front_document_element_text, null)
                }

                Step.BACK.name -> output = Pair(R.string.back_document_element_text, null)

                Step.UTILITY_BILL.name -> output = Pair(R.string.gallaza_overlay_title_utility_bill, null)

                Step.PASSPORT_COVER.name -> output = Pair(R.string.gallaza_overlay_title_passport_cover, null)

                Step.FACE.name -> {
                    output = Pair(R.string.gallaza_empty_string, null)
                }

                else -> {
                    val newTitle: String = step.replace("_", " ")
                    output = Pair(R.string.gallaza_empty_string, newTitle)
                }
            }

            return output
        }

    /**
     * FRONT (ID card or passport) and BACK (ID card) return their own text. For other types, such
     * as BACK with PASSPORT, the when falls through to the default at the end.
     */
    private val bottomText: Int
        get() {
            when (step) {
                Step.FRONT.name -> {
                    if (documentType === DocumentTypeEnum.ID_CARD || documentType === DocumentTypeEnum.PASSPORT) {
                        return R.string.show_pictured_document_bottom_passport_text
                    }
                }

                Step.BACK.name -> {
                    if (documentType === DocumentTypeEnum.ID_CARD) {
                        return R.string.show_pictured_document_bottom_card_back_text
                    }
                }

                Step.FACE.name -> return R.string.document_face_photo_result

                else -> return R.string.show_pictured_document_information_text_default
            }

            return R.string.show_pictured_document_information_text_default
        }

    /**
     * Always three slots, and any slot not set stays 0. ID card, passport front and face steps
     * fill only the first slot, so a consumer must treat 0 as no resource. BACK for non-ID-card
     * types uses the three-part default with the back middle part. Unknown steps use the front
     * middle part.
     */
    private val titleParts: IntArray
        get() {
            val output: IntArray = IntArray(3)

            when (step) {
                Step.FRONT.name -> {
                    when (documentType) {
                        DocumentTypeEnum.ID_CARD -> output[0] = R.string.document_type_id_card_front

                        DocumentTypeEnum.PASSPORT -> output[0] = R.string.document_type_text

                        else -> {
                            output[0] = R.string.document_tutorial_title_default_part_0
                            output[1] = R.string.document_tutorial_title_default_part_1_front
                            output[2] = R.string.document_tutorial_title_default_part_2
                        }
                    }
                }

                Step.BACK.name -> {
                    when (documentType) {
                        DocumentTypeEnum.ID_CARD -> output[0] = R.string.document_type_id_card_back

                        else -> {
                            output[0] = R.string.document_tutorial_title_default_part_0
                            output[1] = R.string.document_tutorial_title_default_part_1_back
                            output[2] = R.string.document_tutorial_title_default_part_2
                        }
                    }
                }

                Step.FACE.name -> {
                    output[0] = R.string.document_face_photo
                }

                else ->{
                    output[0] = R.string.document_tutorial_title_default_part_0
                    output[1] = R.string.document_tutorial_title_default_part_1_front
                    output[2] = R.string.document_tutorial_title_default_part_2
                }
            }

            return output
        }

    /**
     * Returns INSTRUCTION_NOT_NEEDED when settings are absent or do not ask for instructions, and
     * for any step and type pair not listed, e.g. PASSPORT with BACK. For the five listed types,
     * FACE picks the liveness variant when partnerInfo.zoomLiveliness is set. Any other document
     * type returns INSTRUCTION_NOT_NEEDED even for FACE.
     */
    private fun getInstruction(): InstructionEnum {
        //hide instructions unless they are needed
        var output: InstructionEnum = InstructionEnum.INSTRUCTION_NOT_NEEDED
        if (uiSettings != null && uiSettings!!.areInstructionsNeeded) {
            when (documentType) {
                DocumentTypeEnum.PASSPORT -> {
                    if (step == Step.FRONT.name) {
                        output = InstructionEnum.PASSPORT
                    } else if (step == Step.FACE.name) {
                        output = if (partnerInfo.zoomLiveliness) {
                            InstructionEnum.FACE_PHOTO_WITH_LIVENESS
                        } else {
                            InstructionEnum.FACE_PHOTO
                        }
                    }
                }

                DocumentTypeEnum.ID_CARD -> {
                    if (step == Step.FRONT.name) {
                        output = InstructionEnum.ID_CARD_FRONT
                    } else if (step == Step.BACK.name) {
                        output = InstructionEnum.ID_CARD_BACK
                    } else if (step == Step.FACE.name) {
                        output = if (partnerInfo.zoomLiveliness) {
                            InstructionEnum.FACE_PHOTO_WITH_LIVENESS
                        } else {
                            InstructionEnum.FACE_PHOTO
                        }
                    }
                }

                DocumentTypeEnum.DRIVER_LICENSE -> {
                    if (step == Step.FRONT.name) {
                        output = InstructionEnum.DRIVER_LICENSE
                    } else if (step == Step.FACE.name) {
                        output = if (partnerInfo.zoomLiveliness) {
                            InstructionEnum.FACE_PHOTO_WITH_LIVENESS
                        } else {
                            InstructionEnum.FACE_PHOTO
                        }
                    }
                }

                DocumentTypeEnum.RESIDENCE_PERMIT -> {
                    if (step == Step.FRONT.name) {
                        output = InstructionEnum.RESIDENCE_PERMIT_FRONT
                    } else if (step == Step.BACK.name) {
                        output = InstructionEnum.RESIDENCE_PERMIT_BACK
                    } else if (step == Step.FACE.name) {
                        output = if (partnerInfo.zoomLiveliness) {
                            InstructionEnum.FACE_PHOTO_WITH_LIVENESS
                        } else {
                            InstructionEnum.FACE_PHOTO
                        }
                    }
                }

                DocumentTypeEnum.OTHER -> {
                    if (step == Step.FRONT.name) {
                        output = InstructionEnum.OTHER_FRONT
                    } else if (step == Step.BACK.name) {
                        output = InstructionEnum.OTHER_BACK
                    } else if (step == Step.FACE.name) {
                        output = if (partnerInfo.zoomLiveliness) {
                            InstructionEnum.FACE_PHOTO_WITH_LIVENESS
                        } else {
                            InstructionEnum.FACE_PHOTO
                        }
                    }
                }

                else -> {
                    return InstructionEnum.INSTRUCTION_NOT_NEEDED
                }
            }
            return output
        }

        return output
    }

    /**
     * ID card front and back get cardRatio. FACE returns -1 instead of a ratio, which callers must
     * tell apart from a real one. Everything else, including unknown steps, gets defaultRatio.
     */
    private fun getRatio(): Float {
        var output: Float = defaultRatio
        when (step) {
            Step.FRONT.name -> if (documentType == DocumentTypeEnum.ID_CARD) {
                output = cardRatio
            }

            Step.BACK.name -> if (documentType == DocumentTypeEnum.ID_CARD) {
                output = cardRatio
            }

            Step.FACE.name -> return -1f
        }

        return output
    }

    /**
     * The argument is only passed through to the view model. Title, parts, text, ratio and
     * instruction all come from the stored step field, which update sets to the same value.
     */
    fun createViewModel(step: String): CurrentStepUIViewModel {
        return CurrentStepUIViewModel(this.title, this.titleParts, this.bottomText, getRatio(), getInstruction(), step)
    }

    fun update(
        gallazaUISettings: GallazaUISettings,
        partnerInfo: PartnerInfo,
        step: String,
        documentType: DocumentTypeEnum?
    ): CurrentStepUIViewModel {
        // All stored fields must be set before the createViewModel call below, because
        // getInstruction reads uiSettings and partnerInfo, and every getter reads step and
        // documentType.
        this.partnerInfo = partnerInfo
        this.step = step
        uiSettings = gallazaUISettings
        if (documentType != null) {
            this.documentType = documentType
        }

        return createViewModel(step)
    }


}
