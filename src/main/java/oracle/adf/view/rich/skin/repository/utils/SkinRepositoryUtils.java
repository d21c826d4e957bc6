package oracle.adf.view.rich.skin.repository.utils;

import java.util.regex.Pattern;

public class SkinRepositoryUtils  {

  
  /**
   * Null throws. Example: " My Skin, v1.0 " gives "My-Skin--v1-0", which isValidSkinId accepts.
   */
  public static final String convertToSkinFamily(String displayName)  {
    
    // Replace spaces, commas, apostrophes and periods with dashes.
    return displayName.trim().replace(" ", "-").replace(",", "-").
            replace("'", "-").replace(".", "-");
  }
    
  public static final boolean isValidSkinId(String skinId)  {
    
    if (skinId == null)  {
      return false;
    }
    
    if (skinId.length() == 0)   {
      return false;
    }
    
    // Check to make sure that we have a valid skin id.
    Pattern invalidSkinIdPattern = Pattern.compile(_INVALID_SKIN_ID_PATTERN);
    
    // Rejects an ID holding any space, comma, apostrophe or period.
    if (invalidSkinIdPattern.matcher(skinId).find())  {
      return false;
    }
    
    return true;
  }
  
  
  
  // ----------------------------------------------------------------------
  // Static initializers, fields
  // ----------------------------------------------------------------------

  private static final String _INVALID_SKIN_ID_PATTERN = "[ ,'.]";
  
}
