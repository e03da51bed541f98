/*
 * Event carrying an optional message text from its source to upload listeners.
 */
package unnamed;

import java.util.EventObject;

public final class UploadEvent extends EventObject
{ 
  public String message;

  public UploadEvent(Object source)
  {
		super(source);
	}
}
