/*
 * A plain two-value outcome, carried by ActionResponse together with its message key.
 */
package indi.etern.musichud.beans.result;

/// Whether the server did what a request asked.
public enum ActionResult {
    SUCCESS,
    FAIL
}
