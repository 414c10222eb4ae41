package com.solnolix.service.web;

import com.solnolix.service.ServiceProxy;
import com.solnolix.service.ServiceResponse;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;

/**
 * Runs the service on a web server. Each call is posted to getUrl() as a Java-serialized request
 * (interface name, method name, parameter type names, arguments); the server answers with a
 * serialized ServiceResponse, whose throwable is rethrown or whose result is returned. Only
 * java.* and com.solnolix.* classes are accepted in the answer.
 */
public abstract class ServiceProxyWeb extends ServiceProxy {
    /**
     * Content type of both the request and the answer.
     */
    public static final String CONTENT_TYPE = "application/x-java-serialized-object";

    private static final ObjectInputFilter FILTER =
            ObjectInputFilter.Config.createFilter("java.**;com.solnolix.**;!*");

    /**
     * @return URL the calls are posted to.
     * @throws Exception if the URL cannot be found
     */
    public abstract String getUrl() throws Exception;

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        // Object's own methods are answered by the proxy, not the server.
        if (method.getDeclaringClass() == Object.class) {
            if ("equals".equals(method.getName()))
                return proxy == args[0];

            if ("hashCode".equals(method.getName()))
                return System.identityHashCode(proxy);

            return getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
        }

        final Class<?>[] types = method.getParameterTypes();
        final String[] typeNames = new String[types.length];

        for (int i = 0; i < types.length; i++)
            typeNames[i] = types[i].getName();

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(method.getDeclaringClass().getName());
            out.writeObject(method.getName());
            out.writeObject(typeNames);
            out.writeObject(args);
        }

        final HttpPost post = new HttpPost(getUrl());

        post.setEntity(new ByteArrayEntity(bytes.toByteArray(), ContentType.create(CONTENT_TYPE)));

        try (CloseableHttpResponse response = HttpClient.instance().getClient().execute(post)) {
            final int status = response.getStatusLine().getStatusCode();

            if (status != 200 || response.getEntity() == null)
                throw new IOException("Service call " + method.getName() + " to " + post.getURI()
                        + " failed with HTTP status " + status);

            final Object answer;

            try (InputStream content = response.getEntity().getContent();
                 ObjectInputStream in = new ObjectInputStream(content)) {
                in.setObjectInputFilter(FILTER);

                answer = in.readObject();
            }

            if (!(answer instanceof ServiceResponse))
                throw new IOException("Service call " + method.getName() + " to " + post.getURI()
                        + " got no service response");

            if (((ServiceResponse) answer).getThrowable() != null)
                throw ((ServiceResponse) answer).getThrowable();

            return ((ServiceResponse) answer).getResult();
        }
    }
}
