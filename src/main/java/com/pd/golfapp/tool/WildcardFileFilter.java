/*
 * Accepts file names that match a case-insensitive wildcard, where * stands for any run of
 * characters and ? for exactly one. Each name is checked both as the bare name and as the full
 * path with / separators.
 */
package com.pd.golfapp.tool;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

public class WildcardFileFilter implements FilenameFilter
{
  protected Pattern pattern;
  protected String strWildcard;

  public WildcardFileFilter(String wildcard)
  {
    strWildcard = wildcard.toLowerCase().replace('\\', '/').replace(File.separatorChar, '/');

    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < strWildcard.length(); i++)
    {
      char c = strWildcard.charAt(i);
      switch (c)
      {
        case '*' : 
          buf.append(".*?");
          break;
        case '?' : 
          buf.append(".");
          break;
        default :
          // every other character is matched literally as a unicode escape
    		String tmp = Integer.toString((int) c, 16);
    		// A char has at most four hex digits, so this pads on the left with zeros; for
    		// example, 2e becomes 002e.
    		if(tmp.length() != 4) {
    			String tmp2 = "0000" + tmp;
    			tmp = tmp2.substring(tmp2.length() - 4);
    		}
    		buf.append("\\u" + tmp);
          break;
      }
    }
    pattern = Pattern.compile(buf.toString());
  }

  // Special case of WildcardFileFilter is "*"
  @Override
  public boolean accept(File dir, String name)
  {
    if (strWildcard.equals("*"))
    {
      return true;
    }

    File fullPath = null;
    String strFullPath = null;
    String strFilename = name.toLowerCase();

    fullPath = new File(dir, name);
    strFullPath = fullPath.toString()
                          .toLowerCase()
                          .replace('\\', '/')
                          .replace(File.separatorChar, '/');
    // A File built from "." and a name prints as ./name; removing the prefix lets the full path
    // equal the bare name.
    if (strFullPath.substring(0, 2).equals("./")) {
    	strFullPath = strFullPath.substring(2);
    }

    // Without * or ?, the wildcard must equal the whole name or the whole path exactly.
    if ((strWildcard.indexOf('*') == -1) && (strWildcard.indexOf('?') == -1))
    {
      if ((strWildcard.equals(strFilename) == true) || (strWildcard.equals(strFullPath) == true))
        return true;
      else
        return false;
    }
 	  
	// matches() needs the whole string to fit the pattern, so *.jpg rejects a.jpg.bak.
	if(pattern.matcher(strFilename).matches()) {
      return true;
	}
	
	if (pattern.matcher(strFullPath).matches()) {
      return true;
	}
	
    return false;
  }
}
