package com.melnerix.helpstack.model;

/**
 * Stand-in for the help-desk UI library's ticket attachment (the library can't be had here). The
 * help screens here attach nothing.
 */
public class HSUploadAttachment {
}
