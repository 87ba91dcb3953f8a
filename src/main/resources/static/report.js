// Posts a report form's criteria as JSON and shows the returned fragment in #result.
function showReport(form, url) {
    var body = {
        startTimestamp: new Date(form.start.value).getTime(),
        endTimestamp: new Date(form.end.value).getTime(),
        sn: form.sn ? form.sn.value : null,
        locationId: form.locationId ? form.locationId.value : null
    };
    fetch(url, {method: 'POST', headers: {'Content-Type': 'application/json'}, body: JSON.stringify(body)})
        .then(function (response) { return response.text(); })
        .then(function (html) { document.getElementById('result').innerHTML = html; });
    return false;
}
