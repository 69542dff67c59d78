/*
 * Holds a lookup table that turns each InstructionEnum constant into a small case number, so that
 * a switch can branch on a constant through its ordinal. The table is filled once, in the static
 * initializer, when the class is first loaded.
 */
package com.gallaza.gallazaSdk.ViewModelsCoreLogic;

import com.gallaza.idenfysdk.core.common.presentation.models.InstructionEnum;

/**
 * Switch lookup table mapping InstructionEnum ordinals to case indices
 */
public final class InstructionEnumSwitchMap {
    /**
     * Indexed by ordinal() and sized to the number of constants, so every ordinal is in range. Any
     * entry that is never assigned stays 0, a value that no case uses.
     */
    public static final int[] $SwitchMap$com$gallaza$idenfysdk$core$common$presentation$models$InstructionEnum = new int[InstructionEnum.values().length];

    static {
        // Worked case: ID_CARD_FRONT looks up its ordinal and yields 2, so a switch over this
        // array takes case 2. Case numbers run from 1 to 10 in the order written and do not depend
        // on the ordinal values.
        $SwitchMap$com$gallaza$idenfysdk$core$common$presentation$models$InstructionEnum[InstructionEnum.PASSPORT.ordinal()] = 1;
        $SwitchMap$com$gallaza$idenfysdk$core$common$presentation$models$InstructionEnum[InstructionEnum.ID_CARD_FRONT.ordinal()] = 2;
        $SwitchMap$com$gallaza$idenfysdk$core$common$presentation$models$InstructionEnum[InstructionEnum.ID_CARD_BACK.ordinal()] = 3;
        $SwitchMap$com$gallaza$idenfysdk$core$common$presentation$models$InstructionEnum[InstructionEnum.DRIVER_LICENSE.ordinal()] = 4;
        $SwitchMap$com$gallaza$idenfysdk$core$common$presentation$models$InstructionEnum[InstructionEnum.RESIDENCE_PERMIT_FRONT.ordinal()] = 5;
        $SwitchMap$com$gallaza$idenfysdk$core$common$presentation$models$InstructionEnum[InstructionEnum.RESIDENCE_PERMIT_BACK.ordinal()] = 6;
        $SwitchMap$com$gallaza$idenfysdk$core$common$presentation$models$InstructionEnum[InstructionEnum.OTHER_FRONT.ordinal()] = 7;
        $SwitchMap$com$gallaza$idenfysdk$core$common$presentation$models$InstructionEnum[InstructionEnum.OTHER_BACK.ordinal()] = 8;
        $SwitchMap$com$gallaza$idenfysdk$core$common$presentation$models$InstructionEnum[InstructionEnum.FACE_PHOTO.ordinal()] = 9;
        $SwitchMap$com$gallaza$idenfysdk$core$common$presentation$models$InstructionEnum[InstructionEnum.FACE_PHOTO_WITH_LIVENESS.ordinal()] = 10;
    }
}
