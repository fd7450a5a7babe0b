/*
 * Serves an HTTP API under /foiv/profile/v1 for reading and handling profile parameters, with
 * Swagger annotations that describe each endpoint for the generated API documentation. Spring
 * builds the controller through its constructor, passing in the profile and shell services it
 * keeps. Reading the parameter description is the only endpoint that calls a service. It turns the
 * result into text and returns it as JSON, and any exception becomes a plain-text error response.
 */
package ru.ixravik.delta.foiv.app.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.foiv.common.utility.HttpUtil;
import ru.ixravik.delta.foiv.profile.exception.ProfileException;
import ru.ixravik.delta.foiv.profile.model.Profile;
import ru.ixravik.delta.foiv.profile.service.ProfileService;
import ru.ixravik.delta.foiv.shellapi.service.ShellService;

@RestController
@RequestMapping("/foiv/profile/v1")
@Tag(name="Профиль", description = "Методы для получения, обновления и других операций с описанием профиля")
public class ProfileController {

	private static final Logger log = LoggerFactory.getLogger(ProfileController.class);
	private final ProfileService profileService;
	private final ShellService shellService;


	/**
	 * Spring passes both services through this constructor, and the final fields are set once,
	 * here, for the life of the controller.
	 */
	public ProfileController(ProfileService profileService, ShellService shellService) {
		super();
		this.profileService = profileService;
		this.shellService = shellService;
	}
		
	@GetMapping("/params")
	@Operation(summary ="Получение описания параметров профиля",
			description="Возврат описания текущего профиля в виде JSON в структуре Profile")
	@ApiResponses(
			{@ApiResponse(responseCode = "200",
					description = "Описание профиля для ПИ",
					content = {@Content(
						mediaType = "application/json",
						schema = @Schema(implementation = Profile.class))})})
	public ResponseEntity<String> getProfile() {
		// Logs at debug level only, so the request leaves no trace unless this logger's level is
		// lowered.
		log.debug("Request profile get");
		try {
			// The body is whatever the toString of the profile returned by getEmptyProfile
			// produces. The controller does no JSON serialization itself, so the response matches
			// the Profile schema declared above only if that toString emits matching JSON.
			String paramsJSON = profileService.getEmptyProfile().toString();
			// Because the return type is String, Spring writes the text as it is. The JSON content
			// type comes from the headers HttpUtil supplies, not from the body.
			return new ResponseEntity<>(paramsJSON, HttpUtil.getJsonHeaders(), HttpStatus.OK);
		} catch (Exception e) {
			// Catches every exception, including one thrown by the service call or by toString,
			// and sends its message as plain text with status 500. If the exception has no
			// message, getMessage returns null and the response body is empty.
			return new ResponseEntity<>(e.getMessage(), HttpUtil.getTextHeaders(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	@PutMapping("/params")
	@Operation(summary ="Обновление параметров профиля",
			description="Обновление параметров профиля по описанию профиля в виде JSON в структуре Profile")
	@ApiResponses({
		@ApiResponse(responseCode = "200",
				description = "ok",
				content = {@Content(mediaType = "text/plain")}),
		@ApiResponse(responseCode = "409",
				description = "Предупреждения при обновлении параметров профиля",
				content = {@Content(mediaType = "application/json")}),
		@ApiResponse(responseCode = "500",
				description = "Ошибка при обновлении параметров профиля",
				content = {@Content(mediaType = "text/plain")})})
	public ResponseEntity<?> updateProfile(
			@Parameter(description = "описание профиля для ПИ")
			@RequestBody Profile profile) {
		log.debug("Request profile update");
		return new ResponseEntity<>("Запрос не должен использоваться", HttpUtil.getTextHeaders(), HttpStatus.INTERNAL_SERVER_ERROR);
		
	}
	
	@PutMapping("/export")
	@Operation(summary ="Экспорт параметров профиля",
			description="Возврат файла профиля в формате XML из описания профиля в виде JSON в структуре Profile")
	@ApiResponses({
		@ApiResponse(responseCode = "200",
				description = "Файл профиля в формате XML в виде вложения",
				content = {@Content(mediaType = "text/xml")}),
		@ApiResponse(responseCode = "400",
				description = "Сообщения об ошибках, если не передано описание профиля или ошибках при преобразовании в XML",
				content = {@Content(mediaType = "text/plain")})})
	public ResponseEntity<?> exportProfile(
			@Parameter(description = "описание профиля для ПИ")
			@RequestBody Profile profile) {
		log.debug("Request exportProfile");
		return new ResponseEntity<>("Запрос не должен использоваться", HttpUtil.getTextHeaders(), HttpStatus.INTERNAL_SERVER_ERROR);
		
	}
	
	@PostMapping("/import")
	@Operation(summary ="Импорт профиля",
			description="Возврат описания профиля в виде JSON в структуре Profile из файла профиля в формате XML")
	@ApiResponses({
		@ApiResponse(responseCode = "200",
				description = "Описание профиля в виде JSON в структуре Profile",
				content = {@Content(mediaType = "application/json" , schema = @Schema(implementation = Profile.class))}),
		@ApiResponse(responseCode = "400",
				description = "Сообщения об ошибках, если файл не передан или пустой"
						+ " и при ошибках загрузки описаний профиля из XML-файла",
				content = {@Content(mediaType = "text/plain")})})
	public ResponseEntity<?> importProfile(
			@Parameter(description = "файл профиля в XML-формате")
			@RequestBody MultipartFile file) {
		log.debug("Request importProfile");
		return new ResponseEntity<>("Запрос не должен использоваться", HttpUtil.getTextHeaders(), HttpStatus.INTERNAL_SERVER_ERROR);
		
	}
	
	

}
