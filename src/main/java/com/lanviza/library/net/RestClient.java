package com.lanviza.library.net;

/**
 * The client a Session sends its events through; supplied by the library's caller.
 */
public interface RestClient {
}
