package com.photopicker.bean;

/** How many pictures PhotoPickerActivity returns: the one tapped, or a checked set. */
public enum SelectModel {
    SINGLE, MULTI
}
