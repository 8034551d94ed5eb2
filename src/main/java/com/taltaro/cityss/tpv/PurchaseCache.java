package com.taltaro.cityss.tpv;

class PurchaseCache
{
    private int userId;		// Id del usuario

    private String pedidoId;        // ID del pedido generado por el servidor

    private Double importe;		// importe recarga

    private String codigo;          // Codigo de la transaccion TPV. El valor "0" significa transaccion correcta, cualquier otro valor es una transaccion erronea.
    private String recibo;          // Respuesta del TPV con la infomacion sobre la transaccion TPV.

    String getCodigo(){ return codigo; }

    public void setUserId(int value){ userId = value;}

    void setImporte(Double value){importe = value;}

    void setCodigo(String value) { codigo = value;}

    Double getImporte() {return importe;}

    void setPedidoId(String value){ pedidoId = value;}

    String getPedidoId(){ return pedidoId; }

    void setRecibo(String value){ recibo = value;}

    String getRecibo() { return recibo;}

    public int getUserId() { return userId;}
}
