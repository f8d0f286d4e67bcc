/*
 * Blocks non-administrators from methods annotated with IsConfluenceAdmin. An AspectJ
 * before-advice runs ahead of each such method and asks UserUtils about the current user. When
 * that user is not a Confluence administrator, the advice logs the user and throws a 403 response,
 * so the annotated method body never runs.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.aspects;

import com.galdalin.confluence.snapshots.shared.infrastructure.util.contract.UserUtils;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Aspect
public class ConfluenceAdminRequestInterceptor {
    private static final Logger log = LoggerFactory.getLogger(ConfluenceAdminRequestInterceptor.class);

    /**
     * Field injection only happens when Spring creates the aspect as a bean; otherwise this stays
     * null and the check fails with an exception.
     */
    @Autowired
    private UserUtils userUtils;

    @Before("@annotation(com.galdalin.confluence.snapshots.shared.infrastructure.anotations.IsConfluenceAdmin)")
    public void isConfluenceAdmin(JoinPoint jp) {
        if(!userUtils.isCurrentUserConfluenceAdmin()) {
            log.warn(String.format("User %s does not have the required privileges to access the requested resource.", UserUtils.getCurrentUser()));
            // The JAX-RS runtime turns this exception's Response into the reply, giving the caller
            // status 403 and this text body.
            throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN)
                    .entity("User does not have the required privileges to access the requested resource.")
                    .build());
        }
    }
}
