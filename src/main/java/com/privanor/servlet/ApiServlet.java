/*
 * Routes each POST by its path info to one service call. The body is parsed into that call's
 * request type, a new service is built, and the JSON string it returns is written back. A
 * validation failure becomes a 400 with an error object, an unknown path a 404, and any other
 * failure goes to the container.
 */
package com.privanor.servlet;

import com.privanor.dto.CreditNoteQueryRequest;
import com.privanor.dto.CreditNoteRequest;
import com.privanor.dto.GoodsQueryRequest;
import com.privanor.dto.InvoiceDetailsQueryRequest;
import com.privanor.dto.InvoiceRequest;
import com.privanor.dto.ProductDto;
import com.privanor.dto.StockInRequest;
import com.privanor.exception.ValidationException;
import com.privanor.service.T108Service;
import com.privanor.service.T109Service;
import com.privanor.service.T110Service;
import com.privanor.service.T111Service;
import com.privanor.service.T127Service;
import com.privanor.service.T130Service;
import com.privanor.service.T131Service;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /api/T108 ... /api/T131 — reads the JSON body into the request class of each service, calls it
 * and writes back the JSON string it returns.
 */
public class ApiServlet extends HttpServlet {

    /**
     * One ObjectMapper serves all requests, since Jackson mappers are thread-safe once configured.
     * It uses Jackson's defaults, so an unknown JSON key makes readValue fail.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        InputStream body = req.getInputStream();
        String result;
        try {
            // String.valueOf turns a null path info into the text "null", which falls to the 404
            // branch instead of throwing on a switch over null.
            switch (String.valueOf(req.getPathInfo())) {
                case "/T108":
                    result = new T108Service().queryInvoice(mapper.readValue(body, InvoiceDetailsQueryRequest.class));
                    break;
                case "/T109":
                    result = new T109Service().sendInvoice(mapper.readValue(body, InvoiceRequest.class));
                    break;
                case "/T110":
                    result = new T110Service().sendCreditNote(mapper.readValue(body, CreditNoteRequest.class));
                    break;
                case "/T111":
                    result = new T111Service().queryCreditNotes(mapper.readValue(body, CreditNoteQueryRequest.class));
                    break;
                case "/T127":
                    result = new T127Service().queryGoods(mapper.readValue(body, GoodsQueryRequest.class));
                    break;
                case "/T130":
                    // T130 takes a JSON array, and the TypeReference keeps the element type that a
                    // plain List.class would lose.
                    List<ProductDto> products = mapper.readValue(body, new TypeReference<List<ProductDto>>() {});
                    // operationType comes from the request parameters, not the body; when it is
                    // absent, the one-argument overload is used.
                    String operationType = req.getParameter("operationType");
                    result = operationType == null
                            ? new T130Service().sendToT130(products)
                            : new T130Service().sendToT130(products, operationType);
                    break;
                case "/T131":
                    result = new T131Service().sendStockIn(mapper.readValue(body, StockInRequest.class));
                    break;
                default:
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
            }
        } catch (ValidationException e) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            result = mapper.writeValueAsString(Collections.singletonMap("error", e.getMessage()));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }

        // The charset is set before getWriter so that the writer encodes UTF-8.
        resp.setContentType("application/json; charset=UTF-8");
        resp.getWriter().write(result);
    }
}
