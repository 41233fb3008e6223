/*
 * Kinds of asset download a queued task can request.
 */
package app.ui;

enum PackType { GRAPHICS, DICTIONARY, SOUND, MAP }
