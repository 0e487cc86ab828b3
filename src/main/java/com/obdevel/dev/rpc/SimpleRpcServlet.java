/*
 * Exposes a subclass's public static methods as signed remote calls. The constructor collects
 * those methods by reflection, and init reads the outputError and charset init parameters and
 * loads the shared sign. Each request goes through work: it decodes the CONTENTS parameter, checks
 * SIGN against it, unserializes a map holding METHOD and ARGUMENTS, and invokes the matching
 * method with the argument map. outputResult serializes an "error"/"result" map back to the
 * client. Every failure path writes the same shape, with a null result and an error text.
 */
package com.obdevel.dev.rpc;

import com.obdevel.dev.util.serialize.PHPSerialize;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * web.xml
 *  初始化参数 
 *   - outputError 是否输出异常
 *   - charset     HTTP字符集
 */

public abstract class SimpleRpcServlet extends HttpServlet {

	private static final long serialVersionUID = -4283976479309661977L;

	// 配置项 - 远程安全密钥 - 客户端与服务端必须保持一致
	private static final String SIGN_PROPERTY_NAME = "com.obdevel.search.simplerpc.sign";

	// 请求中的序列化数据参数标签名称
	private static final String SERIAL_LABEL = "CONTENTS";

	// 从子类中注册的本地方法
	private final Map<String, Method> selfMethodsMap = new HashMap<String, Method>();

	//默认的字符集:UTF-8
	private String charSet = "UTF-8";

	//是否输出异常
	private boolean isOutputError;

	/**
	 * Runs before init, and getClass() is the concrete subclass, so the registry is filled by the
	 * time the first request arrives.
	 */
	public SimpleRpcServlet() {
		autoRegisterMethods();
	}

	public void init(ServletConfig servletconfig) throws ServletException {
		super.init(servletconfig);
		// Any casing of "true" turns on stack trace printing; anything else, or no parameter at
		// all, leaves it off.
		isOutputError = "TRUE".equalsIgnoreCase(getInitParameter("outputError"));
		String charsetParam = getInitParameter("charset");
		if (charsetParam != null) {
			charSet = charsetParam;
		}
		String secureSign = System.getProperty(SIGN_PROPERTY_NAME);
		SecureSignUtils.initSign(secureSign);
	}

	public void destroy() {
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) {
		this.work(request, response);
	}

	/**
	 * 自动注册本地方法
	 */
	private void autoRegisterMethods() {
		// Only methods declared directly on the concrete class are seen; inherited ones are not.
		Method methods[] = this.getClass().getDeclaredMethods();
		for (Method method : methods) {
			// The modifiers must equal exactly public|static, so a method that is also final or
			// synchronized is skipped.
			if (method.getModifiers() != (Modifier.PUBLIC | Modifier.STATIC))
				continue;	
			if (!this.getClass().getName().equals(method.getDeclaringClass().getName()))
				continue;
			// Keyed by name alone, so overloads overwrite each other and only one of them stays
			// callable.
			this.selfMethodsMap.put(method.getName(), method);
		}
	}

	/**
	 * 设置请求的编码.
	 * decode charset ,value may instace of UTF-8,GB2312,GBK.
	 * defaults:UTF-8
	 * @param charset
	 */
	protected void setCharacterEncoding(String charset) {
		this.charSet = charset;
	}

	/**
	 * 工作方法
	 * @param request
	 * @param response
	 */
	@SuppressWarnings("unchecked")
	private void work(HttpServletRequest request, HttpServletResponse response) {
		String error = null;
		try {
			// Must run before getParameter, or the parameters would be decoded with the
			// container's default charset.
			request.setCharacterEncoding(this.charSet);
		} catch (UnsupportedEncodingException e) {
			error = "Set request character encoding error.";
			this.outputResult(response, null, error);
			return;
		}

		String serialString = request.getParameter(SERIAL_LABEL);
		if (serialString == null || "".equals(serialString.trim())) {
			error = "Does not receive the serialized data.";
			this.outputResult(response, null, error);
			return;
		}

		// 只处理通过签名校验的请求
		String secureSign = request.getParameter("SIGN");
		// The check is made against the decoded CONTENTS text, which is the same string the client
		// hashed.
		if (!SecureSignUtils.validSign(secureSign, serialString)) {
			error = "Invalid security signature.";
			this.outputResult(response, null, error);
			return;
		}

		Map<String, Object> data = null;
		try {
			data = (Map<String, Object>) PHPSerialize.unserialize(serialString);
		} catch (Exception e) {
			if (isOutputError) {
				e.printStackTrace();
			}
		}
		if (data == null) {
			error = "Invalid serialized data:\n" + serialString;
			this.outputResult(response, null, error);
			return;
		}
		String methodName = (String) data.get("METHOD");

		Method method = selfMethodsMap.get(methodName);
		if (method == null) {
			error = "Call to undefined remote method " + getServletName() + "::" + methodName + "().";
			this.outputResult(response, null, error);
			return;
		}

		Map<String, Object> parameters = (Map<String, Object>) data.get("ARGUMENTS");
		Object result = null;
		try {
			// The null receiver works because only static methods are registered. The method must
			// take a single parameter that accepts the argument map; otherwise invoke throws and
			// the stack trace becomes the error.
			result = method.invoke(null, parameters);
		} catch (Exception e) {
			// The full stack trace text is sent to the client whatever outputError is set to.
			Writer w = new StringWriter();
			e.printStackTrace(new PrintWriter(w));
			error = w.toString();
		}
		this.outputResult(response, result, error);
	}

	/**
	 * 返回序列化结果至客户端
	 * @param response
	 * @param result
	 * @param error
	 */
	private void outputResult(HttpServletResponse response, Object result, String error) {
		Map<String, Object> resultSet = new HashMap<String, Object>();
		resultSet.put("error", error);
		resultSet.put("result", result);

		String contents = "";
		try {
			// On a serialization failure it retries with a null result and the error message. If
			// that also fails, contents stays empty and an empty body is written.
			contents = PHPSerialize.serialize(resultSet);
		} catch (Exception e) {
			if (isOutputError) {
				e.printStackTrace();
			}
			resultSet.put("result", null);
			resultSet.put("error", "Serialize result error: " + e.getMessage());
			try {
				contents = PHPSerialize.serialize(resultSet);
			} catch (Exception ex) {
			}
		}

		response.setCharacterEncoding(this.charSet);
		response.setContentType("text/html;charset=" + this.charSet);
		try {
			response.getWriter().print(contents);
		} catch (IOException e) {
			if (isOutputError) {
				e.printStackTrace();
			}
		}
	}

}
