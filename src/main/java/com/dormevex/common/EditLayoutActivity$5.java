package com.dormevex.common;

import android.content.DialogInterface;

/**
 * Listener for the multiple choice option dialog.
 */
class EditLayoutActivity$5 implements DialogInterface.OnMultiChoiceClickListener {

    private EditLayoutActivity activity;

    EditLayoutActivity$5(EditLayoutActivity owner) {
        activity = owner;
    }

    /**
     * which is the option row index; only rows 0 to 3 map to options and the rest are ignored. The
     * view is redrawn each time so the change shows at once.
     */
    @Override
    public void
    onClick(DialogInterface dialog, int which, boolean isChecked) {
        switch (which) {
        case 0:
            activity.editOptions.setFirstOption(isChecked);
            break;
        case 1:
            activity.editOptions.setSecondOption(isChecked);
            break;
        case 2:
            activity.editOptions.setThirdOption(isChecked);
            break;
        case 3:
            activity.editOptions.setFourthOption(isChecked);
            break;
        default:
            break;
        }
        activity.layoutView.invalidate();
    }
}
