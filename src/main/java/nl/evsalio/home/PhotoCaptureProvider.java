/*
 * Empty FileProvider subclass that gives the camera provider its own class.
 */
package nl.evsalio.home;

import androidx.core.content.FileProvider;

public final class PhotoCaptureProvider extends FileProvider {
}
