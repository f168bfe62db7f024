package fr.welmevio.connectedpool.com.tcp;

/**
 * Link to a product over TCP (XML messages). Only its type is used: Product.SetXMLLink keeps it
 * in place of the HTTP link.
 */
public class XML_BaseLink {
}
