/*
 * Submits a form when FIRE reaches this link. Each fields row pairs a parameter name with a
 * literal value or with a '$' reference to a form item earlier on the page. Some values divert to
 * DialogHelper or AccountService calls and stop there. Otherwise values are trimmed, URL-encoded
 * as UTF-8 and appended to a query on url, or to a post body when usePost is 1. The request is
 * then opened, posted, routed to a search handler, or handled locally for local URLs.
 */
package app.reader2;

import app.book.BookPage;
import app.ui3.ItemList;
import javax.microedition.lcdui.Canvas;
import midlet.MkBookApp;

public final class SubmitItem
  extends LinkItem
{
  public byte usePost;
  public String[][] fields;
  /**
   * Holds the last submitted k value, or a kw value when search mode is 2, already URL-encoded.
   */
  public static String keyword = null;
  


  /**
   * Last submitted st value, already URL-encoded.
   */
  public static String stateParam;
  


  /**
   * Only FIRE submits. param is this item's index in pageItems, and form values are searched
   * backwards from there.
   */
  public final void submit(int cmd, int param, ItemList pageItems, boolean isIndex)
  {
    switch (cmd)
    {
    case Canvas.FIRE: 
      // urlBuf builds the GET query on top of url, and postData builds the POST body; usePost
      // decides which one is used.
      StringBuffer urlBuf = new StringBuffer(url);
      StringBuffer postData = new StringBuffer();
      for (int i = 0; i < fields.length; i++)
      {
        String paramName = fields[i][0];
        String paramValue = fields[i][1];
        

        // Skipping the value's first character, the text is split at the first '&' into two field
        // names. For example, "%userName&pw" reads fields "userName" and "pw". Later fields are
        // not processed.
        if (paramValue.indexOf("%userName&") != -1)
        {
          String firstParam = findParamValue(paramValue.substring(1, paramValue.indexOf("&")), param, pageItems);
          String secondParam = findParamValue(paramValue.substring(paramValue.indexOf("&") + 1), param, pageItems);
          
          app.dialog.DialogHelper.submitLogin(firstParam, secondParam);
          return;
        }
        
        // Any value containing "ucode" reads the fixed fields ggpw1, ggpw2 and ucode and passes
        // them on instead of sending a request.
        if (paramValue.indexOf("ucode") != -1)
        {

          String firstPwd = findParamValue("ggpw1", param, pageItems);
          String secondPwd = findParamValue("ggpw2", param, pageItems);
          String userCode = findParamValue("ucode", param, pageItems);
          app.dialog.DialogHelper.validateRegistration(firstPwd, secondPwd, userCode);
          return;
        }
        
        // Checks run in order: empty old password, then empty new passwords, then mismatched new
        // passwords, each showing a dialog. changePassword runs only when all pass, and submission
        // ends here either way.
        if (paramValue.indexOf("GGOldPw") != -1)
        {
          String oldPwd = findParamValue("GGOldPw", param, pageItems).trim();
          String newPwd1 = findParamValue("GGNewPw1", param, pageItems).trim();
          String newPwd2 = findParamValue("GGNewPw2", param, pageItems).trim();
          if ((oldPwd == null) || (oldPwd.equals("")))
          {


            MkBookApp.controller.showDialog("原始密码不能为空，请重新输入！", "", "返回", (byte)9, (byte)10, null);

          }
          else if ((newPwd1 == null) || (newPwd1.equals("")) || (newPwd2 == null) || (newPwd2.equals("")))
          {


            MkBookApp.controller.showDialog("新密码不能为空，请重新输入！", "", "返回", (byte)9, (byte)10, null);


          }
          else if (!newPwd1.equals(newPwd2))
          {



            MkBookApp.controller.showDialog("新密码两次输入不一致，请重新输入！", "", "返回", (byte)9, (byte)10, null);

          }
          else
          {
            app.ui3.AccountService.changePassword(oldPwd, newPwd1);
          }
          return;
        }
        
        // A leading '$' names a field to read, e.g. "$name" takes the nearest field before param
        // whose paramName is "name".
        if (paramValue.startsWith("$"))
        {
          paramValue = findParamValue(paramValue.substring(1), param, pageItems);
        }
        paramValue = paramValue.trim();
        // A value that reads back as the string "null", as findParamValue returns for an option
        // item with nothing selected, is left out of the request.
        if (!paramValue.equals("null"))
        {
          // isRememberPhone is always sent as "on", whatever was read.
          if (paramName.equals("isRememberPhone")) {
            paramValue = "on";
          }
          // An empty value, such as a '$' reference that matched no field, aborts the whole
          // submission and sets inputError.
          if ((paramValue == null) || (paramValue.equals("")))
          {


            MkBookApp.controller.showDialog("内容不能为空，请重新输入！", "", "返回", (byte)9, (byte)10, null);


            app.dialog.DialogHelper.inputError = true;
            return;
          }
          
          // Encoding happens before the value is stored in keyword or stateParam, so both statics
          // hold encoded text.
          paramValue = app.ui3.AccountService.urlEncode(paramValue, "utf-8");
          if (paramName.equals("k"))
          {
            keyword = paramValue;

          }
          else if (paramName.equals("st"))
          {
            stateParam = paramValue;


          }
          else if (paramName.equals("kw"))
          {
            // In search mode 2, a kw field is sent under the name k and also stored as keyword.
            int count = app.cache.PageIndex.getSearchMode();
            if (count == 2)
            {
              paramName = "k";
              keyword = paramValue; }
          }
          // For POST, the first pair starts with '?' unless url already has one; later pairs use
          // '&'. For example, url "a/b" with fields x=1 and y=2 gives a body of "?x=1&y=2".
          if (usePost == 1)
          {
            if (url.indexOf("?") == -1)
            {
              if (-1 == postData.toString().indexOf("?"))
              {
                postData.append("?" + paramName + "=" + paramValue);

              }
              else
              {
                postData.append("&" + paramName + "=" + paramValue);
              }
            }
            else {
              postData.append("&" + paramName + "=" + paramValue);
            }
          }
          else if (!paramName.equals(""))
          {
            // The separator is chosen by whether url itself contains '?', and fields with empty
            // names are skipped.
            if (url.indexOf("?") == -1)
            {
              urlBuf.append("?" + paramName + "=" + paramValue);

            }
            else
            {
              urlBuf.append("&" + paramName + "=" + paramValue);
            }
          }
        }
      }
      String fullUrl = urlBuf.toString();
      if (usePost == 1)
      {
        // getBytes() encodes the body in the platform default charset.
        byte[] postBytes = postData.toString().getBytes();
        String url = this.url;
        if (url.startsWith("cmread"))
        {
          // "cmread:" becomes "http:", otherwise the rest is resolved against the current page
          String target = null;
          boolean hasColon = url.startsWith(":", 6);
          if (hasColon)
          {
            StringBuffer httpUrl = new StringBuffer("http");
            httpUrl.append(url.substring(6));
            target = httpUrl.toString();
            httpUrl.delete(0, httpUrl.length());
          }
          else
          {
            target = url.substring(6);
          }
          
          // The target is resolved against the current page's URL. A result naming doSearch.jsp
          // goes through showResult instead of sendRequest.
          BookPage page = app.book.PageManager.getInstance().getCurrentPage();
          String resolved = app.reader.FrameBuffer.resolveUrl(page.getUrl(), target);
          if (-1 != resolved.indexOf("doSearch.jsp"))
          {

            showResult(postBytes);
            return;
          }
          app.store.UrlUtil.sendRequest(resolved, postBytes, 3, (byte)8);
        }
        else
        {
          // In POST mode urlBuf gets no pairs, so fullUrl equals url and the fields travel in
          // postBytes.
          if (-1 != url.indexOf("na=search_result"))
          {


            showResult(postBytes);

          }
          else
          {
            MkBookApp.controller.openUrl(fullUrl, postBytes, 3, (byte)1);
          }
        }
      } else {
        // For GET, http URLs open through the controller when isIndex is set and through
        // PageManager otherwise. Other URLs fall through to the local check.
        if (fullUrl.startsWith("http"))
        {
          if (isIndex)
          {
            MkBookApp.controller.openUrl(fullUrl, null, 3, (byte)1);
          }
          else
          {
            app.book.PageManager.getInstance().openUrl(fullUrl, false);
          }
          return;
        }
        
        if (fullUrl.startsWith("local"))
        {
          if (fullUrl.indexOf("changeSkin") != -1)
          {
            // The mode is the integer after "?mode=". Only 0 to 2 change touchMode, and a
            // non-numeric mode makes parseInt throw NumberFormatException.
            int modeID = Integer.parseInt(fullUrl.substring(fullUrl.indexOf("?mode=") + 6));
            switch (modeID)
            {
            case 0: 
              app.ui3.AppConfig.touchMode = 0;
              break;
            case 1: 
              app.ui3.AppConfig.touchMode = 1;
              break;
            case 2: 
              app.ui3.AppConfig.touchMode = 2;
            }
            

            // Dispatches 29 + touchMode, that is 29 to 31. With any other mode the previous
            // touchMode is used.
            app.dialog.CommandHandler.getInstance().dispatchCommand(29 + app.ui3.AppConfig.touchMode);
          }
        }
      }
      
      break;
    default:
      break;
    }
  }
  
  /**
   * Scans from index down to 0, so the nearest matching item at or before the submit item wins.
   * Select lists give the value column of the selected row, input fields give their value, and no
   * match gives "".
   */
  private static String findParamValue(String name, int index, ItemList pageItems)
  {
    String result = "";
    
    for (int i = index; i >= 0; i--)
    {
      MenuItem item = (MenuItem)pageItems.getItem(i);
      switch (item.itemType)
      {
      case 5: 
      // Type 55 shares this branch; instanceof then decides how the item is read, and items of
      // either type that are neither class are passed over.
      case 55: 
        if ((item instanceof SelectListItem))
        {
          SelectListItem select = (SelectListItem)item;
          if (select.paramName.equals(name)) {
            return select.items[select.selectedIndex][1];
          }
        }
        else if ((item instanceof OptionItem))
        {
          OptionItem option = (OptionItem)item;
          if (option.paramName.equals(name))
          {
            // Selected values are joined with "&name=", so several choices become repeated
            // parameters. For example, name "t" with rows "a" and "c" flagged gives "a&t=c".
            for (int j = 0; j < option.selectedFlags.length; j++)
            {
              if (option.selectedFlags[j] == 1)
              {
                if (result.equals(""))
                {
                  result = result + option.options[j][1];

                }
                else
                {
                  result = result + "&" + name + "=" + option.options[j][1];
                }
              }
            }
            // With no row flagged, the string "null" is returned, and the submit loop drops that
            // field.
            if (result.equals(""))
            {
              result = "null";
            }
            return result;
          }
        }
        break;
      case 4: 
        InputField input = (InputField)item;
        if (input.paramName.equals(name)) {
          return input.value;
        }
        break;
      default:
        break;
      }
    }
    return "";
  }
  
  /**
   * Search mode 0 or 2 opens the search result URL with the post body. Mode 1 or 3 sends a
   * separate search request without it, and other modes do nothing.
   */
  private static void showResult(byte[] sentData)
  {
    int count = app.cache.PageIndex.getSearchMode();
    if ((count == 0) || (2 == count))
    {

      MkBookApp.controller.openUrl(app.dialog.ServerUrls.getInstance().getSearchResultUrl(), sentData, 3, (byte)1);


    }
    else if ((1 == count) || (3 == count))
    {
      app.store.UrlUtil.sendSearchRequest();
    }
  }
}
