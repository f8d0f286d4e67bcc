/*
 * Web action whose input step accepts only GET and returns the "input" result name, so the view
 * mapped to that name is shown without further processing.
 */
package com.galdalin.confluence.rest;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;

@SuppressWarnings("unused")
public class SimpleDisplayAction extends ConfluenceActionSupport {

    @PermittedMethods({HttpMethod.GET})
    @Override
    public String input() {
        return "input";
    }
}
