/*
 * Builds the ordered instruction lists shown before each capture step. Every function resolves
 * localized title and text strings through the given Context and pairs them with a raw resource id
 * in a new InstructionModel. Nothing is cached, so each call reads the strings again and returns a
 * fresh list. List order is display order: InstructionPagerAdapter fills its header TextViews from
 * element 0, so the first entry is what the opening page shows. The document lists come from
 * Arrays.asList and are fixed-size, while the face list is a growable ArrayList.
 */
package com.gallaza.gallazaSdk.UI.UIHelpers.Instructions

import android.content.Context

import com.gallaza.idenfysdk.core.models.InstructionModel
import com.gallazaSdk.R

import java.util.ArrayList
import java.util.Arrays

/**
 * Holds no state, so the only thing calls share is the Context each caller passes in.
 */
object InstructionProvider {
    /**
     * Five entries, the only document list longer than four; the MRZ step sits second, between the
     * correct-example step and the frame-fitting step.
     */
    fun getPassportInstructions(context: Context): List<InstructionModel> {

        val instruction1 = InstructionModel(R.raw.gallaza_passport_correct, context.getString(R.string.passport_correct_title), context.getString(R.string.passport_correct_text))

        val instruction2 = InstructionModel(R.raw.gallaza_passport_mrz, context.getString(R.string.passport_mrz_title), context.getString(R.string.passport_mrz_text))

        val instruction3 = InstructionModel(R.raw.gallaza_passport_fit_frames, context.getString(R.string.passport_fits_frame_title), context.getString(R.string.passport_fits_frame_text))

        val instruction4 = InstructionModel(R.raw.gallaza_passport_finger_cover, context.getString(R.string.passport_finger_title), context.getString(R.string.passport_finger_text))

        val instruction5 = InstructionModel(R.raw.gallaza_passport_light_reflection, context.getString(R.string.passport_reflection_title), context.getString(R.string.passport_reflection_text))
        // Arrays.asList gives a fixed-size list backed by its array: set works, but add or remove
        // throws UnsupportedOperationException, so copy the list before appending to it.
        return Arrays.asList(instruction1, instruction2, instruction3, instruction4, instruction5)
    }

    /**
     * Four entries and, unlike the back side, no MRZ step; the light-reflection step closes the
     * list.
     */
    fun getIdFrontInstructions(context: Context): List<InstructionModel> {
        val instruction1 = InstructionModel(R.raw.gallaza_id_card_front_correct, context.getString(R.string.id_front_correct_title), context.getString(R.string.id_front_correct_text))

        val instruction2 = InstructionModel(R.raw.gallaza_id_card_front_fit_frames, context.getString(R.string.id_front_fit_frame_title), context.getString(R.string.id_front_fit_frame_text))

        val instruction3 = InstructionModel(R.raw.gallaza_id_card_front_finger_cover, context.getString(R.string.id_front_finger_title), context.getString(R.string.id_front_finger_text))

        val instruction4 = InstructionModel(R.raw.gallaza_id_card_front_light_reflection, context.getString(R.string.id_front_reflection_title), context.getString(R.string.id_front_reflection_text))

        return Arrays.asList(instruction1, instruction2, instruction3, instruction4)
    }

    /**
     * Four entries with the MRZ step second; this side has no light-reflection step.
     */
    fun getIdBackInstructions(context: Context): List<InstructionModel> {
        val instruction1 = InstructionModel(R.raw.gallaza_id_card_back_correct, context.getString(R.string.id_back_correct_title), context.getString(R.string.id_back_correct_text))

        val instruction2 = InstructionModel(R.raw.gallaza_id_card_back_mrz, context.getString(R.string.id_back_mrz_title), context.getString(R.string.id_back_mrz_text))

        val instruction3 = InstructionModel(R.raw.gallaza_id_card_back_fit_frames, context.getString(R.string.id_back_fit_frame_title), context.getString(R.string.id_back_fit_frame_text))

        val instruction4 = InstructionModel(R.raw.gallaza_id_card_back_finger_cover, context.getString(R.string.id_back_finger_title), context.getString(R.string.id_back_finger_text))

        return Arrays.asList(instruction1, instruction2, instruction3, instruction4)
    }

    /**
     * Front side only, four entries in the same order as the ID front: correct, fit frames, finger
     * cover, light reflection.
     */
    fun getDriverLicenseInstructions(context: Context): List<InstructionModel> {
        val instruction1 = InstructionModel(R.raw.gallaza_driving_license_front_correct, context.getString(R.string.driver_license_front_correct_title), context.getString(R.string.driver_license_front_correct_text))

        val instruction2 = InstructionModel(R.raw.gallaza_driving_license_front_fit_frames, context.getString(R.string.driver_license_front_fit_frame_title), context.getString(R.string.driver_license_front_fit_frame_text))

        val instruction3 = InstructionModel(R.raw.gallaza_driving_license_front_finger_cover, context.getString(R.string.driver_license_front_finger_title), context.getString(R.string.driver_license_front_finger_text))

        val instruction4 = InstructionModel(R.raw.gallaza_driving_license_front_light_reflection, context.getString(R.string.driver_license_front_reflection_title), context.getString(R.string.driver_license_front_reflection_text))

        return Arrays.asList(instruction1, instruction2, instruction3, instruction4)
    }

    fun getResidencePermitFrontInstructions(context: Context): List<InstructionModel> {
        val instruction1 = InstructionModel(R.raw.gallaza_residence_permit_front_correct, context.getString(R.string.residence_permit_front_correct_title), context.getString(R.string.residence_permit_front_correct_text))

        val instruction2 = InstructionModel(R.raw.gallaza_residence_permit_front_fit_frames, context.getString(R.string.residence_permit_front_fit_frame_title), context.getString(R.string.residence_permit_front_fit_frame_text))

        val instruction3 = InstructionModel(R.raw.gallaza_residence_permit_front_finger_cover, context.getString(R.string.residence_permit_front_finger_title), context.getString(R.string.residence_permit_front_finger_text))

        val instruction4 = InstructionModel(R.raw.gallaza_residence_permit_front_light_reflection, context.getString(R.string.residence_permit_front_reflection_title), context.getString(R.string.residence_permit_front_reflection_text))

        return Arrays.asList(instruction1, instruction2, instruction3, instruction4)
    }

    /**
     * Uses the same four raw resources, in the same order, as getIdBackInstructions, paired with
     * residence-permit strings, so changing an ID-card-back animation also changes this list.
     */
    fun getResidencePermitBackInstructions(context: Context): List<InstructionModel> {
        val instruction1 = InstructionModel(R.raw.gallaza_id_card_back_correct, context.getString(R.string.residence_permit_back_correct_title), context.getString(R.string.residence_permit_back_correct_text))

        val instruction2 = InstructionModel(R.raw.gallaza_id_card_back_mrz, context.getString(R.string.residence_permit_back_mrz_title), context.getString(R.string.residence_permit_back_mrz_text))

        val instruction3 = InstructionModel(R.raw.gallaza_id_card_back_fit_frames, context.getString(R.string.residence_permit_back_fit_frame_title), context.getString(R.string.residence_permit_back_fit_frame_text))

        val instruction4 = InstructionModel(R.raw.gallaza_id_card_back_finger_cover, context.getString(R.string.residence_permit_back_finger_title), context.getString(R.string.residence_permit_back_finger_text))

        return Arrays.asList(instruction1, instruction2, instruction3, instruction4)
    }

    /**
     * The first entry pairs the front_correct raw resource with the other_front_mrz strings; the
     * other three follow the fit frames, finger cover, reflection order.
     */
    fun getOtherFrontInstructions(context: Context): List<InstructionModel> {
        val instruction1 = InstructionModel(R.raw.gallaza_other_documents_front_correct, context.getString(R.string.other_front_mrz_title), context.getString(R.string.other_front_mrz_text))

        val instruction2 = InstructionModel(R.raw.gallaza_other_documents_front_fit_frames, context.getString(R.string.other_front_fit_frame_title), context.getString(R.string.other_front_fit_frame_text))

        val instruction3 = InstructionModel(R.raw.gallaza_other_documents_front_finger_cover, context.getString(R.string.other_front_finger_title), context.getString(R.string.other_front_finger_text))

        val instruction4 = InstructionModel(R.raw.gallaza_other_documents_front_light_reflection, context.getString(R.string.other_front_reflection_title), context.getString(R.string.other_front_reflection_text))

        return Arrays.asList(instruction1, instruction2, instruction3, instruction4)
    }

    /**
     * The shortest list: only the fit-frames and finger-cover steps, with no correct-example or
     * reflection entry.
     */
    fun getOtherBackInstructions(context: Context): List<InstructionModel> {
        val instruction1 = InstructionModel(R.raw.gallaza_other_documents_back_fit_frames, context.getString(R.string.other_back_fit_frame_title), context.getString(R.string.other_back_fit_frame_text))

        val instruction2 = InstructionModel(R.raw.gallaza_other_documents_back_finger_cover, context.getString(R.string.other_back_finger_title), context.getString(R.string.other_back_finger_text))

        return Arrays.asList(instruction1, instruction2)
    }

    /**
     * Returns three entries, or four when suitableForFaceZoom is true; for example, false gives
     * fit frames, one face, shadow, and true appends the zoom step last, at index 3.
     */
    fun getFaceInstructions(context: Context, suitableForFaceZoom: Boolean): List<InstructionModel> {
        // A mutable ArrayList because the length depends on the flag; callers still receive it
        // typed as a read-only List.
        val instructions = ArrayList<InstructionModel>()

        // The first three face steps are unconditional and keep this order, so index 0 always
        // holds the fit-frames instruction that the pager header shows.
        instructions.add(InstructionModel(R.raw.gallaza_face_fit_frames, context.getString(R.string.face_fit_frame_title), context.getString(R.string.face_fit_frame_text)))
        instructions.add(InstructionModel(R.raw.gallaza_face_only_one_visible, context.getString(R.string.face_one_face_title), context.getString(R.string.face_one_face_text)))
        instructions.add(InstructionModel(R.raw.gallaza_face_covered_shadow, context.getString(R.string.face_shadow_title), context.getString(R.string.face_shadow_text)))
        // There are no braces, so only the next add depends on the flag; a second statement added
        // beneath it would run whatever the flag is.
        if (suitableForFaceZoom)
            instructions.add(InstructionModel(R.raw.gallaza_face_zoom, context.getString(R.string.face_zoom_title), context.getString(R.string.face_zoom_text)))

        return instructions
    }
}
