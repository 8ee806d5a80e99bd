/*
 * Deletes the given files once a request succeeds, after running the base class's onSuccess.
 */
package com.lanviza.library.net;

import com.lanviza.library.http.AsyncHttpResponseHandler;

import java.io.File;

public class RemoveFileUponSuccess extends AsyncHttpResponseHandler{

    private String[] filenames;

    public RemoveFileUponSuccess(String ...filenames) {
        this.filenames = filenames;

    }

    @Override
    public void onSuccess(String data) {
        super.onSuccess(data);
        if (filenames != null && filenames.length != 0) {
            for (String filename: filenames) {
                try {
                    // Each deletion is attempted on its own: a failed delete or a thrown exception
                    // is ignored, and the loop moves on to the next name.
                    File file = new File(filename);
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

}
