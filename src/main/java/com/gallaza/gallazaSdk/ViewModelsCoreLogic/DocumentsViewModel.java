/*
 * An AndroidViewModel that holds only the Application it was created with and has no state of its
 * own.
 */
package com.gallaza.gallazaSdk.ViewModelsCoreLogic;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.support.annotation.NonNull;

public class DocumentsViewModel extends AndroidViewModel {

    public DocumentsViewModel(@NonNull Application application) {
        super(application);
    }
}
