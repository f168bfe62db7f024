/*
 * Holds four descriptive values for a board: three booleans and an optional BoardKind.
 * copyFieldsTo copies them onto another instance, the encode methods write them under the web key
 * names, and the decode methods read them back. BoardKind is mapped to and from its short code
 * string on the way in and out. Both encode methods write the same keys, and both decode methods
 * read them the same way.
 */
package fr.welmevio.connectedpool.data_model.models;

import org.json.JSONException;
import org.json.JSONObject;

public class MetaData {

    public static final String JSON_CTES_WEB_METADATA = "metadata";
    public static final String JSON_CTES_WEB_IS_DISTRIBUTION_BOARD = "isDistributionBoard";
    public static final String JSON_CTES_WEB_IS_POOLEDGE = "isPoolEdge";
    public static final String JSON_CTES_WEB_IS_EMEC_BOARD = "isEmecBoard";
    public static final String JSON_CTES_WEB_BOARD_KIND = "boardKind";

  /**
   * Each constant carries the code string used in JSON; fromStringValue is the reverse lookup.
   */
  public enum BoardKind {
          eightUPT2FL("8UPT2FL"),
            eightUPC("8U"),
          twelveUPC("12U"),
          eighteenU("18U"),
            eighteenUPC("18UPC"),
          eighteenUPCPLUS("18UPCP"),
          eighteenUPCFL("18UPCFL"),
          twentyFourUVS2FL("24UVS2FL"),
          thirtySixUVS2("36U"),
            thirtySixUVS2BM("36U_BLUEMATIC")

    ;
          private String stringValue;

          BoardKind(String value) {
                    stringValue = value;
          }

          public String getStringValue() {
                    return stringValue;
          }

          /**
           * Linear search by exact, case-sensitive match on the code, so "18UPC" gives eighteenUPC
           * while "18upc", an unknown code or null gives null.
           */
          static public BoardKind fromStringValue(String value) {
                    for ( BoardKind b : BoardKind.values()) {
                              if ( b.getStringValue().equals(value)) {
                                        return b;
                              }
                    }
                    return null;
          }
}

  private boolean isDistributionBoard;
  private boolean isPoolEdge ;
  private boolean isEmecBoard;
  private BoardKind boardKind;


  /**
   * A fresh instance has all flags false and no board kind, so encoding it omits the boardKind
   * key.
   */
  public MetaData() {
    isDistributionBoard = false;
    isPoolEdge = false;
    isEmecBoard = false;
    boardKind = null;
  }

  public void setDistributionBoard(boolean distributionBoard) {
    isDistributionBoard = distributionBoard;
  }

  public void setPoolEdge(boolean poolEdge) {
    isPoolEdge = poolEdge;
  }

  public void setEmecBoard(boolean emecBoard) {
    isEmecBoard = emecBoard;
  }



  public boolean isDistributionBoard() {
    return isDistributionBoard;
  }

  public boolean isPoolEdge() {
    return isPoolEdge;
  }

  public boolean isEmecBoard() {
    return isEmecBoard;
  }


  public void setBoardKind(BoardKind k) {
    boardKind = k;
  }

  public BoardKind getBoardKind() {
    return boardKind;
  }

  /**
   * Copies all four fields; BoardKind is an enum, so the target holds the same constant.
   */
  public void copyFieldsTo(MetaData target) {
    target.setDistributionBoard(isDistributionBoard);
    target.setPoolEdge(isPoolEdge);
    target.setEmecBoard(isEmecBoard);
    target.setBoardKind(boardKind);
  }

  /**
   * boardKind is written only when set, so readers must treat a missing key as no kind. If a put
   * throws, the keys already written stay in dest.
   */
  public void jsonEncode(JSONObject dest) {
    try {
      dest.put( JSON_CTES_WEB_IS_DISTRIBUTION_BOARD, isDistributionBoard);
      dest.put(JSON_CTES_WEB_IS_POOLEDGE, isPoolEdge);
      dest.put(JSON_CTES_WEB_IS_EMEC_BOARD, isEmecBoard);
      if ( boardKind != null) {
        dest.put(JSON_CTES_WEB_BOARD_KIND, boardKind.getStringValue());
      }
    } catch (JSONException ignored) {
    }
  }

  public void jsonIJCEncode(JSONObject dest) {
    try {
      dest.put( JSON_CTES_WEB_IS_DISTRIBUTION_BOARD, isDistributionBoard);
      dest.put(JSON_CTES_WEB_IS_POOLEDGE, isPoolEdge);
      dest.put(JSON_CTES_WEB_IS_EMEC_BOARD, isEmecBoard);
      if ( boardKind != null) {
        dest.put(JSON_CTES_WEB_BOARD_KIND, boardKind.getStringValue());
      }
    } catch (JSONException ignored) {
    }
  }

  /**
   * A missing or non-boolean isPoolEdge or isEmecBoard falls back to false. A missing boardKind or
   * isDistributionBoard leaves the current value in place, and an unrecognised boardKind string
   * sets it to null. Separate try blocks keep one missing key from skipping the other.
   */
  public void jsonDecode(JSONObject source) {
    isPoolEdge = source.optBoolean(JSON_CTES_WEB_IS_POOLEDGE, false);
    isEmecBoard = source.optBoolean(JSON_CTES_WEB_IS_EMEC_BOARD, false);
    try {
      String b = source.getString(JSON_CTES_WEB_BOARD_KIND);
      boardKind = BoardKind.fromStringValue(b);
    } catch (JSONException ignored){
    }
    try {
      isDistributionBoard = source.getBoolean( JSON_CTES_WEB_IS_DISTRIBUTION_BOARD);
    } catch (JSONException ignored) {
    }
  }

  public void jsonIJCDecode(JSONObject source) {
    isPoolEdge = source.optBoolean(JSON_CTES_WEB_IS_POOLEDGE, false);
    isEmecBoard = source.optBoolean(JSON_CTES_WEB_IS_EMEC_BOARD, false);
    try {
      String b = source.getString(JSON_CTES_WEB_BOARD_KIND);
      boardKind = BoardKind.fromStringValue(b);
    } catch (JSONException ignored){
    }
    try {
      isDistributionBoard = source.getBoolean( JSON_CTES_WEB_IS_DISTRIBUTION_BOARD);
    } catch (JSONException ignored) {
    }
  }
}
