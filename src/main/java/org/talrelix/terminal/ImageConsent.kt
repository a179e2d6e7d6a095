package org.talrelix.terminal

/** The user's decision on showing an image: null while undecided. */
internal class ImageConsent(val decision: Boolean?)
