/*
 * A user's record kept in public fields: an integer id, a session token, credentials, personal and
 * address data, and a balance held as text. Setters exist only for the personal and address
 * fields; the id, token, email, clave and saldo are written directly.
 */
package com.taltaro.cityss.lineasjson.usuario;

public class Usuario {
	public int userID;
	public String token;
	public String email;
	public String clave;
	public String nombre;
	public String apellido1;
	public String apellido2;
	public String fecha_nacimiento;
	public String direccion;
	public String codigo_postal;
	public String telefono;
	public String nif;
	public String saldo;

	public void setNombre(String nombre) { this.nombre = nombre; }

	public void setApellido1(String apellido1) { this.apellido1 = apellido1; }

	public void setApellido2(String apellido2) { this.apellido2 = apellido2; }

	public void setFecha_nacimiento(String fecha_nacimiento) { this.fecha_nacimiento = fecha_nacimiento; }

	public void setDireccion(String direccion) { this.direccion = direccion; }

	public void setCodigo_postal(String codigo_postal) { this.codigo_postal = codigo_postal; }

	public void setTelefono(String telefono) { this.telefono = telefono; }

	public void setNif(String nif) { this.nif = nif; }
}
