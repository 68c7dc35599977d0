/*
 * An immutable value; two artists are equal only when id and name both match.
 */
package indi.etern.musichud.beans.music;

import lombok.Value;

/// An artist of a track. Only artists with a positive id can be opened as a page.
@Value
public class Artist {
    long id;
    String name;
}
