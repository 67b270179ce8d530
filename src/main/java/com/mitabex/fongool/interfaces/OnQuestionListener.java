/*
 * Callback that tells a listener which list position was clicked.
 */
package com.mitabex.fongool.interfaces;

public interface OnQuestionListener {
    void onClick(int position);
}
