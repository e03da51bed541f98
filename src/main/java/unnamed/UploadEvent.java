package unnamed;

import java.util.EventObject;

public final class UploadEvent extends EventObject
{ 
  public String fileName;

  /**
   * EventObject rejects a null source with IllegalArgumentException.
   */
  public UploadEvent(Object parentComponent)
  {
		super(parentComponent);
	}
}
