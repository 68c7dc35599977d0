package indi.etern.musichud.beans.result;

/// The server's answer to an action, with a translation key telling the player why.
public record ActionResponse(ActionResult actionResult, String message) {
}
